/*
 * Stores the token in MMKV under "push_token", then posts it with platform "android" to
 * push/report_token; uploadPushToken can also be called on its own to resend the stored token, and
 * does nothing when none is stored.
 */
package com.alletia.flutter.im

import android.content.Context
import com.alletia.common.log.TLog
import com.alletia.cyriren.utils.MMKVUtil
import com.alletia.cyriren.utils.net.CoreNet

/** The game's push token: kept, and sent to the club's server for the logged-in user. */
object PushTokenMgr {
    private const val KEY = "push_token"

    fun reportPushToken(context: Context, token: String) {
        // An empty token neither replaces the stored one nor triggers an upload.
        if (token.isEmpty()) return
        MMKVUtil.encodeString(KEY, token)
        uploadPushToken(context)
    }

    fun uploadPushToken(context: Context) {
        val token = MMKVUtil.decodeString(KEY, "")
        if (token.isNullOrEmpty()) {
            TLog.i("PushTokenMgr", "no push token")
            return
        }
        CoreNet.getInstance().postApi("push/report_token", mapOf("token" to token, "platform" to "android"))
    }
}
