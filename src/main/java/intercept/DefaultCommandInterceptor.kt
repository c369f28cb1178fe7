/*
 * Open so that subclasses can add commands; the service is kept for them, since this class never
 * uses it.
 */
package intercept

import android.app.Service
import android.content.Intent
import com.alletia.common.log.TLog
import com.alletia.cyriren.utils.report.ReportUtil
import com.alletia.flutter.im.SNSFlutterActivity

/**
 * The commands CyrirenBGService has no branch for: a game launched from a widget is reported; the live entry and
 * danmu toggles go to the open club.
 */
open class DefaultCommandInterceptor(protected val service: Service) : CommandInterceptor {

    override fun start() {
        TLog.i("CommandInterceptor", "start ${javaClass.simpleName}")
    }

    override fun intercept(intent: Intent): Boolean {
        // Matches only the intent's action: the three known actions return true and anything else,
        // including a null action, false. E.g. show_danmu_toggle with show_flag true sends status
        // true.
        when (intent.action) {
            "widget_launch_game" -> ReportUtil.reportEvent(
                "ei", mapOf("name" to "widget_launch_game", "desc" to (intent.getStringExtra("url") ?: ""))
            )
            "query_live_status" -> SNSFlutterActivity.sendToDart("toggle_live_entry", toggle(intent))
            "show_danmu_toggle" -> SNSFlutterActivity.sendToDart("toggle_danmu", toggle(intent))
            else -> return false
        }
        return true
    }

    /**
     * show_flag missing reads as false; authInfo is null when init_router is absent.
     */
    private fun toggle(intent: Intent) = mapOf(
        "status" to intent.getBooleanExtra("show_flag", false),
        "authInfo" to intent.getStringExtra("init_router")
    )
}
