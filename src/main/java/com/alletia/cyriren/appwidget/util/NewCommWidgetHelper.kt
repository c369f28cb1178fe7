/*
 * Wires the refresh or authorization button of a widget's error state to a click action. A network
 * error makes the refresh button send a broadcast back to the widget's refresh intent, marked as a
 * manual refresh. A missing authorization, or neither flag, makes the authorization button open an
 * in-app page instead. In both cases the cause is written into the intent as a small JSON extra.
 */
package com.alletia.cyriren.appwidget.util

import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.widget.RemoteViews
import com.google.gson.Gson
import com.alletia.common.log.TLog
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.IdRes
import com.alletia.cyriren.appwidget.WidgetCommonType

object NewCommWidgetHelper {
    fun bindExceptionStateRefreshEvent(
        context: Context,
        widgetId: Int,
        views: RemoteViews,
        isNetError: Boolean,
        isNoAuth: Boolean,
        widgetInternalType: WidgetCommonType.WidgetInternalType
    ) {
        val intent = AppWidgetHelper.getRefreshIntent(context, widgetInternalType)
        intent.putExtra("widgetId", widgetId)
        // Offsetting the request code keeps the PendingIntents for one widget's two states apart,
        // so FLAG_CANCEL_CURRENT on one does not replace the other. For widgetId 5, a network
        // error gives 11111 and no authorization gives 11109. With neither flag it stays 5.
        var requestCode = widgetId
        var netErrorShowBtn = 0
        var reportExtra: String
        if (isNetError) {
            netErrorShowBtn = IdRes.netErrorRefreshBtn
            requestCode += 11106
            reportExtra = "net_error"
        } else if (isNoAuth) {
            reportExtra = "no_auth"
            netErrorShowBtn = IdRes.noAuthBtn
            requestCode += 11104
        } else {
            TLog.e("BattleWidgetHelper", "refresh origin error")
            netErrorShowBtn = IdRes.noAuthBtn
            reportExtra = "no_auth"
        }
        val extra = Gson().toJson(mapOf("origin" to reportExtra))
        intent.putExtra("extra", extra)

        intent.putExtra("widget_type_ordinal", widgetInternalType.ordinal)

        // FLAG_IMMUTABLE is only available from Android 12 (S), which also requires the mutability
        // to be declared.
        val pendingFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_CANCEL_CURRENT
        }

        // The broadcast path sets from = "manual", which is the only value
        // WidgetEventUtil.reportManuRefresh reports. The other path opens a page whose scene
        // parameter carries the same cause as the origin extra.
        val pendingIntent = if (isNetError) {
            intent.putExtra("from", "manual")
            PendingIntent.getBroadcast(context, requestCode, intent, pendingFlag)
        } else {
            val url = "?module=100019&func_id=1000400&from=app_widget"
            val openIntent = AppWidgetHelper.getOpenIntent(
                context,
                requestCode,
                AppWidgetHelper.getFinalJumpUri(url, null, mapOf("scene" to reportExtra))
            )
            PendingIntent.getActivity(context, requestCode, intent, pendingFlag)

            openIntent
        }

        // The click is bound to the netErrorRefreshBtn view or the noAuthBtn view, whichever the
        // branch above picked.
        views.setOnClickPendingIntent(netErrorShowBtn, pendingIntent)
    }


}
