/*
 * Adapts accompany-widget server replies for large widget mode. deserializeReply turns JSON into
 * an AccompanyWidgetReply, builds each card's messageCard, and copies the reply-level kv and
 * statCookie into the widget, brwidget and wowwidget sections. The classification checks (friend,
 * WOW, leisure, welcome) and tryFixCurWidgetType all read that reply's widgetType or isWelcome.
 * tryFixCurWidgetType also persists the corrected type under "cur_widget", the same key
 * UserActionReceiver writes on a smart jump. fallbackDefaultContent returns the cached response
 * string, and request starts an asynchronous refresh.
 */
package com.alletia.cyriren.appwidget

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.google.gson.Gson
import com.alletia.common.log.TLog
import com.alletia.cyriren.appwidget.base.BaseWidgetReply
import com.alletia.cyriren.appwidget.combine.SmartWidgetHelper
import com.alletia.cyriren.appwidget.friend.WidgetBean.AccompanyWidgetType
import com.alletia.cyriren.appwidget.friend.WidgetBean.WidgetCard
import com.alletia.cyriren.appwidget.friend.WidgetReply
import com.alletia.cyriren.appwidget.smartwidget.ACCompanyWidgetReqService
import com.alletia.cyriren.appwidget.smartwidget.AccompanyWidgetReply
import com.alletia.cyriren.appwidget.smartwidget.WOWWidgetReply
import com.alletia.cyriren.utils.MMKVUtil

/**
 * 智能卡片
 */
class SmartWidgetStrategy : LargeWidgetModeStrategy {
    override fun getEnableCombineWidget(): Boolean = false

    override fun getWidgetTypeString(): String = "friend_battle"

    override fun getEnableSmartWidget(): Boolean = true

    /**
     * WOW is rejected first. Friend and Hide count as friend, and so does a null reply, so no data
     * means the friend layout. A non-null reply of another class has a null widgetType and gives
     * false, as does Battle.
     */
    override fun isFriendWidget(
        rspInfo: BaseWidgetReply?, type:
        WidgetCommonType.WidgetInternalType?
    ): Boolean {
        val widgetType = (rspInfo as? AccompanyWidgetReply)?.widgetType
        if (widgetType == AccompanyWidgetType.AccompanyWidgetTypeWOW) {
            return false
        }
        return widgetType == AccompanyWidgetType.AccompanyWidgetTypeFriend
                || widgetType == AccompanyWidgetType.AccompanyWidgetTypeHide || rspInfo == null

    }

    /**
     * Only Hide means leisure; a null reply or any other type gives false.
     */
    override fun isLeisureMode(rspInfo: BaseWidgetReply?): Boolean {
        val widgetType = (rspInfo as? AccompanyWidgetReply)?.widgetType
        return widgetType == AccompanyWidgetType.AccompanyWidgetTypeHide
    }

    /**
     * isWelcome must be exactly 1; a null reply yields null, which is not 1, so false.
     */
    override fun isWelcomeMode(rspInfo: BaseWidgetReply?): Boolean {
        val welcomeFlag = (rspInfo as? AccompanyWidgetReply)?.isWelcome
        return welcomeFlag == 1
    }

    override fun isWowWidget(
        rspInfo: BaseWidgetReply?,
        type: WidgetCommonType.WidgetInternalType?
    ): Boolean = (rspInfo as? AccompanyWidgetReply)?.widgetType == AccompanyWidgetType.AccompanyWidgetTypeWOW

    override fun fallbackDefaultContent(type: WidgetCommonType.WidgetInternalType?): String? {
        return ACCompanyWidgetReqService.internalGetRspCache()
    }

    /**
     * A null content returns null without touching Gson. Gson returns null for empty input, hence
     * the second check. Malformed JSON throws out of this method uncaught.
     */
    override fun deserializeReply(
        content: String?,
        type: WidgetCommonType.WidgetInternalType?
    ): BaseWidgetReply? {
        if (content == null) {
            return null
        }
        val widgetInfo = Gson().fromJson(content, AccompanyWidgetReply::class.java)
        if (widgetInfo == null) {
            return null
        }
        // Only widget and wowwidget cards get a parsed messageCard; brwidget cards are left as
        // deserialized.
        widgetInfo.widget?.card?.forEach { friendWidgetCompanionCard ->
            friendWidgetCompanionCard.run {
                messageCard = SmartWidgetHelper.parseSmartCard(this)
            }
        }
        widgetInfo.wowwidget?.card?.forEach { friendWidgetCompanionCard ->
            friendWidgetCompanionCard.run {
                messageCard = SmartWidgetHelper.parseSmartCard(this)
            }
        }
        // Every section shares the top-level kv and statCookie, so each section carries them on
        // its own. A null section is skipped by the safe calls.
        widgetInfo.widget?.kv = widgetInfo.kv
        widgetInfo.widget?.statCookie = widgetInfo.statCookie
        widgetInfo.brwidget?.kv = widgetInfo.kv
        widgetInfo.brwidget?.statCookie = widgetInfo.statCookie
        widgetInfo.wowwidget?.kv = widgetInfo.kv
        widgetInfo.wowwidget?.statCookie = widgetInfo.statCookie
        return widgetInfo
    }

    /**
     * The type is corrected only for intents whose "sub_type" is "net_req". A null intent or any
     * other sub_type returns the incoming type unchanged, and nothing is stored.
     */
    override fun tryFixCurWidgetType(
        intent: Intent?,
        rspInfo: BaseWidgetReply?,
        type: WidgetCommonType.WidgetInternalType?
    ): WidgetCommonType.WidgetInternalType? {
        val subType = intent?.getStringExtra("sub_type")
        if (subType != "net_req") {
            return type
        }
        val widgetType = (rspInfo as? AccompanyWidgetReply)?.widgetType

        // Friend and Hide both map to TYPE_FRIEND_4x2, and Battle maps to TYPE_BATTLE_RECORD. A
        // null or unknown widgetType is logged and also falls back to TYPE_FRIEND_4x2.
        val refixType = when (widgetType) {
            AccompanyWidgetType.AccompanyWidgetTypeFriend,
            AccompanyWidgetType.AccompanyWidgetTypeHide -> {
                WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2
            }

            AccompanyWidgetType.AccompanyWidgetTypeBattle -> {
                WidgetCommonType.WidgetInternalType.TYPE_BATTLE_RECORD
            }

            AccompanyWidgetType.AccompanyWidgetTypeWOW -> {
                WidgetCommonType.WidgetInternalType.TYPE_FRIEND_WOW
            }

            else -> {
                TLog.e(
                    "SmartWidgetStrategy",
                    "unknown AccompanyWidgetType: ${(rspInfo as? AccompanyWidgetReply)?.widgetType}"
                )
                WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2
            }
        }
        // The enum ordinal is stored, so reordering WidgetInternalType would change what a stored
        // value decodes to.
        MMKVUtil.encodeInt("cur_widget", refixType.ordinal)
        TLog.d(
            "SmartWidgetStrategy",
            "refix widgetType from ${(rspInfo as? AccompanyWidgetReply)?.widgetType} to $refixType"
        )
        return refixType
    }

    /**
     * The type argument is unused; a null from is sent as an empty string with an empty Bundle.
     */
    override fun request(
        context: Context,
        widgetId: Int,
        from: String?,
        type: WidgetCommonType.WidgetInternalType?
    ) {
        val reqService = ACCompanyWidgetReqService()
        reqService.refreshDataAsync(context, widgetId, from ?: "", Bundle.EMPTY)
    }

    companion object {

    }
}
