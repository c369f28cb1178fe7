/*
 * Serves the list rows of friend widgets. The widget id in the bind intent picks a cached factory,
 * which is handed the new intent. If none is cached, a fresh BaseListRemoteViewsFactory is made
 * and stored.
 */
package com.alletia.cyriren.appwidget.friend

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.RemoteViewsService

/** The friend list's rows (BaseListRemoteViewsFactory), one factory per widget, reused on later binds. */
class LargeListWidgetService : RemoteViewsService() {
    private val factories = HashMap<Int, BaseListRemoteViewsFactory>()

    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        // A missing extra falls back to INVALID_APPWIDGET_ID, so all such binds share one cached
        // factory.
        val widgetId = intent.getIntExtra("widgetId", AppWidgetManager.INVALID_APPWIDGET_ID)
        factories[widgetId]?.let {
            it.updateIntent(intent, true)
            return it
        }
        return object : BaseListRemoteViewsFactory(applicationContext, intent, false) {}.also { factories[widgetId] = it }
    }
}
