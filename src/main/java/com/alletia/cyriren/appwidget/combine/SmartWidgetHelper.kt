/*
 * Helpers for the smart widget's card pane and page switching. Card bodies are JSON parsed by card
 * type, and widget-scheme jumps map to a WidgetInternalType by ordinal. Taps become broadcasts to
 * UserActionReceiver that carry the widget id, a type ordinal and a scene string. Each
 * PendingIntent's request code adds a per-action code to the widget id, so different actions and
 * different widgets keep separate intents.
 */
package com.alletia.cyriren.appwidget.combine

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import com.google.gson.Gson
import com.alletia.cyriren.appwidget.DimenRes
import com.alletia.cyriren.appwidget.IdRes
import com.alletia.cyriren.appwidget.UserActionReceiver
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.cyriren.appwidget.friend.WidgetBean
import com.alletia.cyriren.appwidget.friend.WidgetReply

/**
 * Smart (accompany) widget helpers: parses the cards' bodies, binds the pager and the first card's views.
 */
object SmartWidgetHelper {

    /**
     * Calendar and message cards parse into their own classes and other types give null; malformed
     * JSON is caught by runCatching and also gives null.
     */
    fun parseSmartCard(card: WidgetBean.WidgetCard): WidgetBean.MessageCard? = runCatching {
        when (card.cardType) {
            WidgetBean.WidgetCardType.WidgetCardTypeCalendar -> Gson().fromJson(card.body, WidgetBean.WidgetCalendarCard::class.java)
            WidgetBean.WidgetCardType.WidgetCardTypeMessage -> Gson().fromJson(card.body, WidgetBean.WidgetMessageCard::class.java)
            else -> null
        }
    }.getOrNull()

    /** A jump "widget://<internal type ordinal>" switches the widget's page; null for other jumps. */
    fun getJumpWidgetType(jump: String?): WidgetInternalType? {
        val uri = jump?.let { Uri.parse(it) } ?: return null
        if (uri.scheme != "widget") return null
        // Jumps depend on enum order, so reordering WidgetInternalType changes what existing jump
        // strings open.
        return uri.host?.toIntOrNull()?.let { WidgetInternalType.entries.getOrNull(it) }
    }

    /** Tapping [viewId] asks UserActionReceiver for the next page of the smart widget. */
    fun bindPageWidgetAction(
        context: Context,
        remoteViews: RemoteViews,
        widgetId: Int,
        reqCode: Int,
        type: WidgetInternalType,
        viewId: Int = IdRes.smart_page_layout,
        switchType: Boolean = true,
        scene: String = "smart_page"
    ) {
        // By default the tap targets the smart page layout and asks for a type switch; scene
        // travels in the "type" extra.
        val intent = Intent(context, UserActionReceiver::class.java).apply {
            action = "com.alletia.cyriren.page_action"
            putExtra("from", "smart_widget_page_action")
            putExtra("widgetId", widgetId)
            putExtra("widget_type_ordinal", type.ordinal)
            putExtra("switch_type", switchType)
            putExtra("type", scene)
        }
        // Request code is widgetId + reqCode, e.g. 12 + 100 = 112. FLAG_UPDATE_CURRENT replaces
        // the extras of a matching intent, and FLAG_IMMUTABLE keeps the host from changing them.
        val pi = PendingIntent.getBroadcast(context, widgetId + reqCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        remoteViews.setOnClickPendingIntent(viewId, pi)
    }

    /** Shows the first card of the reply, its text, and a close button that asks UserActionReceiver to drop it. */
    fun bindCardViews(context: Context, widgetId: Int, remoteViews: RemoteViews, reply: WidgetReply?, bundle: Bundle?) {
        val card = reply?.card?.firstOrNull()
        // A card whose messageCard is already set is used as is; only otherwise is its body
        // parsed.
        val message = card?.let { it.messageCard ?: parseSmartCard(it) }
        // Without a card or a parseable message, the pane is hidden and no close action is bound.
        if (card == null || message == null) {
            remoteViews.setViewVisibility(IdRes.card_pane, View.GONE)
            return
        }
        remoteViews.setViewVisibility(IdRes.card_pane, View.VISIBLE)
        remoteViews.setTextViewText(IdRes.card_content, message.content)
        val close = Intent(context, UserActionReceiver::class.java).apply {
            action = "com.alletia.cyriren.page_action"
            putExtra("widgetId", widgetId)
            putExtra("from", "local_page_action")
            putExtra("type", "close_card")
            // The close action always names the 4x2 friend type and the card's msgId, whichever
            // page is showing.
            putExtra("widget_type_ordinal", WidgetInternalType.TYPE_FRIEND_4x2.ordinal)
            putExtra("id", card.msgId)
        }
        remoteViews.setOnClickPendingIntent(IdRes.card_close_btn, PendingIntent.getBroadcast(context,
            widgetId + CombineWidgetHelper.REQ_CODE_CLOSE_CARD, close, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
    }

    /** The message card's header height in pixels. */
    fun applyMsgCardHeaderSize(context: Context, cardViews: RemoteViews): Int =
        context.resources.getDimensionPixelSize(DimenRes.FRIEND_IMG_SIZE)
}
