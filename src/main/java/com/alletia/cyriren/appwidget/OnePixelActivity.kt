/*
 * Shows a small transparent window that records a click report, opens a permission guide page,
 * asks the widget receiver to refresh its data and finishes at once. onCreate runs these steps in
 * order, and each helper catches and logs its own errors so a failed step does not stop the next
 * one. finish() sits in a finally block, so the activity closes even when window setup or
 * reporting throws.
 */
package com.alletia.cyriren.appwidget

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity

import com.alletia.common.log.TLog
import com.alletia.cyriren.utils.UserMgr
import com.alletia.cyriren.utils.report.ReportUtil

/**
 * 透明的小窗口 Activity，上报点击后打开权限引导页并通知刷新数据
 */
class OnePixelActivity : Activity() {
    private val TAG = "OnePixelActivity"

    private fun sendRefreshBroadcast() {
        try {
            // Uses an explicit intent aimed at UserActionReceiver with the refresh action; a
            // failure is only logged.
            val intent = Intent(applicationContext, UserActionReceiver::class.java)
            intent.action = "com.alletia.cyriren.refresh_data"
            sendBroadcast(intent)
        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e(TAG, "", e)
        }
    }

    private fun openPermissionUrl(intent: Intent?, context: Context) {
        try {
            val urlExtra: String? = intent?.getStringExtra("url")

            // Uses the "url" extra when it is non-empty, otherwise a built-in guide address. It
            // appends osType, lang, brand and id query parameters, then the "#permission"
            // fragment.
            val url = ((if (urlExtra.isNullOrEmpty())
                Uri.parse("https://help.example/guide/href.html")
            else Uri.parse(urlExtra)).buildUpon())
                .appendQueryParameter("osType", "1")
                .appendQueryParameter("lang", UserMgr.getInstance().lang)
                .appendQueryParameter("brand", Build.BRAND)
                .appendQueryParameter("id", UserMgr.getInstance().openid)
                .build().toString() + "#permission"

            val viewIntent = Intent(Intent.ACTION_VIEW)
            // Starts the viewer as a new task, separate from this short-lived activity.
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            viewIntent.data = Uri.parse(url)
            Log.i(TAG, "open url $url")
            context.startActivity(viewIntent)
        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e(TAG, "", e)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            window.decorView.setBackgroundColor(Color.TRANSPARENT)
            // Pins a 200 by 200 transparent window to the top-left corner.
            window.setGravity(Gravity.LEFT or Gravity.TOP)
            val attributes = window.attributes
            attributes.width = 200
            attributes.height = 200
            attributes.x = 0
            attributes.y = 0
            window.attributes = attributes


            // Reports the click with the device brand and installed widget types before the guide
            // page opens.
            ReportUtil.reportEvent(
                "ei", mapOf(
                    "name" to "widget_perm_hint_click",
                    "extra" to Build.BRAND,
                    "type" to AppWidgetHelper.getInstalledWidgetTypes(applicationContext).toString()
                )
            )

            openPermissionUrl(intent, this)

            sendRefreshBroadcast()

        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e(TAG, "", e)
        } finally {
            // Always finishes in onCreate, so the activity never stays on screen.
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i(TAG, " onDestroy")
    }
}
