/*
 * Parses the intent's "extra" JSON, logs its name and uri, and calls the ReportUtil method of the
 * same name; without the extra nothing happens, and other names are only logged.
 */
package com.alletia.flutter.im

import android.content.Context
import android.content.Intent
import com.alletia.common.log.TLog
import com.alletia.cyriren.utils.report.ReportUtil
import org.json.JSONObject

/** The game activity's lifecycle (extra "extra": {action, name, uri}) goes to the report session, as the club's own screens do. */
object GameLifecycleHandler {
    fun dispatch(context: Context, intent: Intent) {
        val json = JSONObject(intent.getStringExtra("extra") ?: return)
        // optString gives an empty string for a missing name, which matches no branch.
        val name = json.optString("name")
        TLog.i("GameLifecycleHandler", "game $name ${json.optString("uri")}")
        when (name) {
            "onStart" -> ReportUtil.onStart()
            "onRestart" -> ReportUtil.onRestart()
            "onResume" -> ReportUtil.onResume()
            "onPause" -> ReportUtil.onPause()
            "onStop" -> ReportUtil.onStop()
            "onDestroy" -> ReportUtil.onDestroy()
        }
    }
}
