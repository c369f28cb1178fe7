/*
 * Fixed strategy for a standalone large widget: no combined scheduling, no smart switching, and
 * every reply treated as a friend-type reply in WidgetReply form. Requests go through
 * LargeFriendReqService, the caller's expected type is passed back unchanged, and the fallback
 * content is that service's cached reply.
 */
package com.alletia.cyriren.appwidget

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.google.gson.Gson
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.cyriren.appwidget.base.BaseWidgetReply
import com.alletia.cyriren.appwidget.friend.LargeFriendReqService
import com.alletia.cyriren.appwidget.friend.WidgetReply

/**
 * 独立小组件策略
 * - 使用独立的 WidgetReply 数据格式
 * - 不需要组合调度
 * - 不需要根据返回数据切换类型（直接使用传入的 type）
 */
class IndependentWidgetStrategy : LargeWidgetModeStrategy {

    override fun getWidgetTypeString(): String = "large"

    override fun getEnableCombineWidget(): Boolean = false

    override fun getEnableSmartWidget(): Boolean = false  // 独立小组件没有智能切换

    override fun deserializeReply(
        json: String?,
        expectedType: WidgetInternalType?
    ): BaseWidgetReply? {
        if (json == null) return null
        // expectedType is ignored; every non-null reply is parsed into WidgetReply with a new Gson
        // instance.
        return Gson().fromJson(json, WidgetReply::class.java)
    }

    override fun request(
        context: Context,
        appWidgetId: Int,
        reqFrom: String?,
        expectedType: WidgetInternalType?
    ) {
        // A new service object per call, with an empty Bundle as extra and a null trigger turned
        // into "".
        LargeFriendReqService().refreshDataAsync(context, appWidgetId, reqFrom ?: "", Bundle.EMPTY)
    }

    override fun isFriendWidget(
        reply: BaseWidgetReply?,
        expectedType: WidgetInternalType?
    ): Boolean = true  // 独立小组件不需要切换类型

    override fun isWowWidget(
        reply: BaseWidgetReply?,
        expectedType: WidgetInternalType?
    ): Boolean = false

    override fun isLeisureMode(reply: BaseWidgetReply?): Boolean = false  // 独立小组件没有闲置模式

    override fun isWelcomeMode(reply: BaseWidgetReply?): Boolean = false  // 独立小组件没有欢迎模式

    override fun tryFixCurWidgetType(
        intent: Intent?,
        reply: BaseWidgetReply?,
        expectedType: WidgetInternalType?
    ): WidgetInternalType? {
        // Neither the intent nor the reply changes the returned type.
        return expectedType  // 直接返回期望类型，不需要修正
    }

    override fun fallbackDefaultContent(type: WidgetInternalType?): String? {
        // The last cached response of the large friend service is used as default content,
        // whatever the type argument.
        return LargeFriendReqService.internalGetRspCache()
    }
}
