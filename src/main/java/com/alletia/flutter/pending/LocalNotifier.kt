// PENDING [lua-push]: stands in for com/alletia/cyriren/appwidget/push/LocalNotifier.kt (another area's file, still
// out of the build) with the member WidgetPushForwarder calls. Delete this file when that file comes into the build.
package com.alletia.cyriren.appwidget.push

import android.content.Context
import com.alletia.common.log.TLog

internal object LocalNotifier {
    fun handleData(context: Context, data: Map<String, String>) {
        TLog.w("LocalNotifier", "widget push code not in the build, drop ${data.keys}")
    }
}
