/*
 * Large-widget mode strategy for the combined friend and battle widget, where every type-dependent
 * choice splits on TYPE_FRIEND_4x2. That type uses the large friend request service and
 * WidgetReply, while any other type, null included, uses the battle service and
 * Battle.BattleWidgetReply. Welcome, leisure and wow modes are always off, the smart widget is
 * off, the combined widget is on, and the incoming type is never adjusted.
 */
package com.alletia.cyriren.appwidget

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.gson.Gson
import com.alletia.cyriren.appwidget.base.BaseWidgetReply
import com.alletia.cyriren.appwidget.battle.Battle
import com.alletia.cyriren.appwidget.battle.BattleReqService
import com.alletia.cyriren.appwidget.friend.LargeFriendReqService
import com.alletia.cyriren.appwidget.friend.WidgetReply

/**
 * 好友与对战组合大组件的策略
 */
class CombineWidgetStrategy : LargeWidgetModeStrategy {

    /**
     * Depends only on the type; the reply is ignored.
     */
    override fun isFriendWidget(reply: BaseWidgetReply?, type: WidgetCommonType.WidgetInternalType?): Boolean {
        return type == WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2
    }

    override fun isWelcomeMode(reply: BaseWidgetReply?): Boolean {
        return false
    }

    override fun isLeisureMode(reply: BaseWidgetReply?): Boolean {
        return false
    }

    override fun isWowWidget(reply: BaseWidgetReply?, type: WidgetCommonType.WidgetInternalType?): Boolean {
        return false
    }

    override fun getWidgetTypeString(): String {
        return "friend_battle"
    }

    override fun getEnableSmartWidget(): Boolean = false

    override fun getEnableCombineWidget(): Boolean = true

    /**
     * Starts an async refresh with no extras; a null from is passed as an empty string.
     */
    override fun request(context: Context, widgetId: Int, from: String?, type: WidgetCommonType.WidgetInternalType?) {
        if (type == WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2) {
            LargeFriendReqService().refreshDataAsync(
                context,
                widgetId,
                from ?: "",
                Bundle.EMPTY
            )
        } else {
            BattleReqService().refreshDataAsync(
                context,
                widgetId,
                from ?: "",
                Bundle.EMPTY
            )
        }
    }

    /**
     * Returns the chosen service's cached response, which may be null when nothing is cached.
     */
    override fun fallbackDefaultContent(type: WidgetCommonType.WidgetInternalType?): String? {
        return if (type == WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2) LargeFriendReqService.internalGetRspCache() else {
            BattleReqService.internalGetRspCache()
        }
    }

    override fun deserializeReply(
        content: String?,
        type: WidgetCommonType.WidgetInternalType?
    ): BaseWidgetReply? {
        // A null content gives null without parsing; otherwise the type picks which reply class
        // Gson parses into.
        return if (content == null) null else if(type == WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2) Gson().fromJson(
            content,
            WidgetReply::class.java
        )else Gson().fromJson(content, Battle.BattleWidgetReply::class.java)
    }

    /**
     * Returns the given type unchanged, ignoring the intent and the reply.
     */
    override fun tryFixCurWidgetType(
        intent: Intent?,
        reply: BaseWidgetReply?,
        type: WidgetCommonType.WidgetInternalType?
    ): WidgetCommonType.WidgetInternalType? {
        return type
    }
}
