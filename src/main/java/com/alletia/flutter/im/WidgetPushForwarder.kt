/*
 * Uses the application context, not the caller's, and passes the fields map unchanged.
 */
package com.alletia.flutter.im

import android.content.Context
import com.alletia.cyriren.appwidget.push.LocalNotifier

/** Hands a widget push the game received (its data fields) to the widget push code, which shows it. */
object WidgetPushForwarder {
    fun forward(context: Context, fields: HashMap<String, String>) {
        LocalNotifier.handleData(context.applicationContext, fields)
    }
}
