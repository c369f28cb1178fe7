/*
 * Opens the guide page instead of pinning the widget: the route is built from the login query in
 * init_router and the requested type, 0 when the intent carries none.
 */
package game

import android.content.Context
import android.content.Intent
import com.alletia.flutter.CyrirenSDK
import com.alletia.flutter.utils.AuthUtil

/** The club's widget guide page, for the widget type the game asks for. */
object LegacyWidgetInstaller {
    fun install(context: Context, intent: Intent) {
        val type = intent.getIntExtra("game_req_widget_type", 0)
        val query = AuthUtil.getLegalSnsParam(intent.getStringExtra("init_router"))
        CyrirenSDK.launchFlutterPage(AuthUtil.getFinalInitialRoute(query, type, true), context, null)
    }
}
