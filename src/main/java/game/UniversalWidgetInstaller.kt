/*
 * Pins a widget directly when the remote switch universal_widget_install is on; it is off unless
 * the config says otherwise.
 */
package game

import android.content.Context
import android.content.Intent
import com.alletia.common.log.TLog
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.util.WidgetInstallHelper
import com.alletia.cyriren.utils.config.PBConfigMgr

/** Pins the widget the game asks for (extra game_req_widget_type) straight on the home screen. */
object UniversalWidgetInstaller {

    fun isEnabled(): Boolean = PBConfigMgr.getInstance().optBool("universal_widget_install", false)

    /** A launch that carries a widget request is an install request: true when it was taken. */
    fun handleRequest(context: Context, intent: Intent): Boolean =
        isEnabled() && intent.hasExtra("game_req_widget_type") && installRequest(context, intent)

    fun installRequest(context: Context, intent: Intent): Boolean {
        // installRequest itself does not check the switch; a missing type reads as 0.
        val type = intent.getIntExtra("game_req_widget_type", 0)
        val cls = AppWidgetHelper.getWidgetClass(type)
        TLog.i("WidgetInstaller", "installRequest $type -> $cls")
        return WidgetInstallHelper.install(context, cls, type)
    }
}
