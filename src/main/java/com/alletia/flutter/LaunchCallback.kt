/*
 * Only code 0 with assets present launches the page through CyrirenSDK; any other answer,
 * including code 0 without assets, is only logged.
 */
package com.alletia.flutter

import android.content.Context
import com.alletia.common.log.TLog
import com.alletia.flutter.engine.AssetsInfo
import com.alletia.flutter.engine.LoadCallback

/** Opens the club at route once the engine's assets are loaded. */
class LaunchCallback(private val context: Context, private val route: String) : LoadCallback {
    override fun onResult(code: Int, msg: String?, info: AssetsInfo?) {
        if (code == 0 && info != null) {
            CyrirenSDK.launchFlutterPage(route, context, info)
        } else {
            TLog.e("CyrirenSDK", "launchSdkPage failed: $code $msg")
        }
    }
}
