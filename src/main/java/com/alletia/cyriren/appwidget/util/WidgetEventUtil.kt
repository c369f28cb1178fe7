/*
 * Handles click events that reach the app widgets and reports them through ReportUtil. Closing a
 * card edits the shared reply cache of ACCompanyWidgetReqService. It parses the cached JSON, drops
 * the card from the friend and wow card lists, and saves it back only if something changed. The
 * other handlers only check intent extras, give haptic feedback and send a report.
 * smartWidgetCardOperation also returns whether the intent was a card-button event, so a caller
 * can tell if it was handled.
 */
package com.alletia.cyriren.appwidget.util

import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import com.alletia.common.log.TLog
import com.alletia.flutter.utils.UrlUtil
import com.alletia.cyriren.appwidget.WidgetCommonType
import com.alletia.cyriren.appwidget.combine.CombineWidgetHelper
import com.alletia.cyriren.appwidget.friend.WidgetBean.WidgetCard
import com.alletia.cyriren.appwidget.smartwidget.ACCompanyWidgetReqService
import com.alletia.cyriren.appwidget.smartwidget.AccompanyWidgetReply
import com.alletia.cyriren.utils.report.ReportUtil

object WidgetEventUtil {
    /**
     * A null intent gives a null type and so returns false.
     */
    fun isCloseSmartCardEvent(intent: Intent?): Boolean {
        val type = intent?.getStringExtra("type")
        return type == "close_card"
    }

    //关闭卡片
    fun processSmartWidgetRemoveCardAction(context: Context, intent: Intent?) {
        if (!isCloseSmartCardEvent(intent)) {
            return
        }
        val cardId = intent?.getStringExtra("id")
        if (cardId.isNullOrEmpty()) {
            TLog.e("WidgetEventUtil", "processSmartWidgetRemoveCardAction: cardId is empty")
            return
        }

        // Feedback and the report happen before the cache is read, so they also fire when the card
        // is later not found.
        HapticFeedbackHelper.performHapticFeedback(context)
        TLog.d("WidgetEventUtil", "processSmartWidgetRemoveCardAction cardId: $cardId")
        ReportUtil.reportEvent("ei", hashMapOf("name" to "widget_card_operation", "id" to cardId, "scence" to "close"))

        var hasRemoved = false

        val protoJson = ACCompanyWidgetReqService.internalGetRspCache()
        // A null parse result ends the action with nothing saved.
        val rsp = Gson().fromJson(protoJson, AccompanyWidgetReply::class.java)
        if (rsp == null) {
            TLog.e("WidgetEventUtil", "processSmartWidgetRemoveCardAction: protoJson is empty, but close card action with id: $cardId")
            return
        }
        // Every card whose msgId equals cardId is dropped, duplicates included. A shorter list
        // means at least one was removed: for example, 3 cards with one match become 2.
        val friendCards = rsp.widget?.card
        if (!friendCards.isNullOrEmpty()) {
            val newCards = ArrayList<WidgetCard>()
            friendCards.forEach {
                if (it.msgId != cardId) {
                    newCards.add(it)
                }
            }
            if (newCards.size != friendCards.size) {
                hasRemoved = true
                // widget is non-null here because friendCards was read from it.
                rsp.widget!!.card = newCards
                TLog.d("WidgetEventUtil", "processSmartWidgetRemoveCardAction friend: ${friendCards.size} -> ${newCards.size}")
            }
        }

        // The wow list is filtered the same way, so an id present in both lists is removed from
        // both.
        val wowCards = rsp.wowwidget?.card
        if (!wowCards.isNullOrEmpty()) {
            val newCards = ArrayList<WidgetCard>()
            wowCards.forEach {
                if (it.msgId != cardId) {
                    newCards.add(it)
                }
            }
            if (newCards.size != wowCards.size) {
                hasRemoved = true
                rsp.wowwidget!!.card = newCards
                TLog.d("WidgetEventUtil", "processSmartWidgetRemoveCardAction wow: ${wowCards.size} -> ${newCards.size}")
            }
        }

        // The cache is only rewritten when a list actually shrank.
        if (hasRemoved) {
            val protoJson = Gson().toJson(rsp)
            ACCompanyWidgetReqService.internalSave(protoJson)

        } else {
            TLog.e("WidgetEventUtil", "processSmartWidgetRemoveCardAction: card not found, id: $cardId")
        }
    }


    /**
     * Only manual refreshes are reported. A null type is sent as the text "null", and missing type
     * or extra extras are sent as empty strings.
     */
    fun reportManuRefresh(from: String, type: WidgetCommonType.WidgetInternalType?, intent: Intent?) {
        if (from == "manual") {
            ReportUtil.reportEvent(
                "ei",
                hashMapOf(
                    "name" to "widget_refresh",
                    "from" to from,
                    "desc" to type?.name.toString(),
                    "type" to (intent?.getStringExtra("type") ?: ""),
                    "extra" to (intent?.getStringExtra("extra") ?: ""),
                ),
            )
        }
    }

    fun reportWidgetTabSwitch(
        from: String,
        type: WidgetCommonType.WidgetInternalType?,
        intent: Intent?,
        context: Context
    ) {
        // Only combine paging widgets report a switch. Others return before any feedback or
        // report.
        if (!CombineWidgetHelper.isCombinePagingWidget(from, type)) {
            TLog.d("WidgetEventUtil", "reportWidgetTabSwitch: $type combine widget switch from: $from not combine page widget")
            return
        }

        // page_index defaults to -1 when the extra is absent. It is null only when the intent
        // itself is null, and is then reported as "null".
        val pageIndex: Int? = intent?.getIntExtra("page_index", -1)
        val msgId: String? = intent?.getStringExtra("id")
        TLog.d("WidgetEventUtil", "reportWidgetTabSwitch: $type combine widget switch pageIndex: $pageIndex msgId: $msgId from: $from uri:${intent?.dataString}")

        // The scene comes from the query of the intent's data URI and is reported through
        // toString.
        val scene = UrlUtil.getQueryParameterOf(intent?.dataString, "scene")

        HapticFeedbackHelper.performHapticFeedback(context)

        ReportUtil.reportEvent("ei", hashMapOf("name" to "switch_widget", "type" to pageIndex.toString(), "from" to from, "scence" to scene.toString()))
    }

    fun smartWidgetCardOperation(context: Context, intent: Intent?): Boolean {
        if (intent == null) {
            TLog.e("WidgetEventUtil", "smartWidgetCardOperation: intent is null")
            return false
        }
        val type = intent.getStringExtra("type")
        // Any other type returns false so the caller can try other handlers.
        if (type != "op_card_btn") return false

        // Haptic feedback fires before the id check, so an intent with no id still vibrates but
        // returns false.
        HapticFeedbackHelper.performHapticFeedback(context)

        val cardId = intent.getStringExtra("id")
        if (cardId.isNullOrEmpty()) {
            TLog.e("WidgetEventUtil", "smartWidgetCardOperation: cardId is empty")
            return false
        }
        // extra is read as an Int here, defaulting to -1. It is reported as text.
        val btnAction = intent.getIntExtra("extra", -1)
        TLog.d("WidgetEventUtil", "smartWidgetCardOperation: cardId $cardId btnAction $btnAction")
        ReportUtil.reportEvent("ei", hashMapOf("name" to "widget_card_operation", "id" to cardId, "extra" to "$btnAction", "scence" to "like"))

        return true
    }

}
