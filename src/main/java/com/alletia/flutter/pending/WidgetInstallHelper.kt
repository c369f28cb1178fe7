// PENDING [widgets]: the missing com.alletia.cyriren.appwidget.util.WidgetInstallHelper, with the member the club
// calls (the widget files call more). Move it to appwidget/util/ with the rest of the class when that area writes it.
package com.alletia.cyriren.appwidget.util

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import com.alletia.common.log.TLog

/** Asks the launcher to pin a widget. */
object WidgetInstallHelper {
    fun install(context: Context, cls: Class<out AppWidgetProvider>, type: Int): Boolean {
        val manager = AppWidgetManager.getInstance(context)
        if (!manager.isRequestPinAppWidgetSupported) {
            TLog.w("WidgetInstallHelper", "pin not supported, type=$type")
            return false
        }
        return manager.requestPinAppWidget(ComponentName(context, cls), null, null)
    }
}
