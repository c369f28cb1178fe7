// PENDING [widgets-core]: stands in for com/alletia/cyriren/appwidget/AppWidgetHelper.kt (another area's file, still
// out of the build) with the two members the club calls. Delete this file when that file comes into the build.
package com.alletia.cyriren.appwidget

import android.appwidget.AppWidgetProvider
import android.content.Context

object AppWidgetHelper {
    /** No widget provider is in the build yet, so none is on the home screen. */
    fun getInstalledWidgetTypes(context: Context): Int = 0

    fun getWidgetClass(widgetTypeOrdinal: Int): Class<out AppWidgetProvider> =
        throw IllegalArgumentException("no widget class in the build for type $widgetTypeOrdinal")
}
