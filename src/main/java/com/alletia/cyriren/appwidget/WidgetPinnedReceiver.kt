/*
 * Receives the callback broadcast of a widget pin request and reports a successful add to
 * AppWidgetHelper.
 */
package com.alletia.cyriren.appwidget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The pin request's callback: the launcher added the widget. */
class WidgetPinnedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // The intent is not read, so any delivery counts as success.
        AppWidgetHelper.notifyAddWidgetResult(context, true, AppWidgetHelper.NotifyAddResultFrom.BROADCAST_RECEIVER)
    }
}
