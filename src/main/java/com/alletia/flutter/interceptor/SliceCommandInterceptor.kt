/*
 * Checks the .so files once in start and stores the outcome in soReady; intercept then consumes
 * the club-launch and pin-widget commands while it is false. Every other command, and every
 * command once the check has passed, goes to the default interceptor.
 */
package com.alletia.flutter.interceptor

import android.app.Service
import android.content.Intent
import android.os.Build
import com.alletia.common.log.TLog
import com.alletia.flutter.const_.SoConst
import intercept.DefaultCommandInterceptor
import java.io.File

/**
 * Slice mode: the club's split .so files (libapp.so and libflutter.so, and libsentry*.so when present) must match
 * SoConst before the club opens; while they don't, the commands that open it are held back.
 */
class SliceCommandInterceptor(service: Service) : DefaultCommandInterceptor(service) {
    private var soReady = false

    override fun start() {
        super.start()
        // Only the first supported ABI is looked at: an arm64 device checks the _arm64 entries,
        // anything else the _armeabi ones.
        val abi = if (Build.SUPPORTED_ABIS.firstOrNull()?.startsWith("arm64") == true) "arm64" else "armeabi"
        // A missing native library dir yields an empty path rather than a crash.
        val dir = File(service.applicationInfo.nativeLibraryDir ?: "")
        // Key "libapp.so_arm64" names the file libapp.so in that dir; libapp.so and libflutter.so
        // must match their md5, while any other file passes when absent and must match when
        // present. With no entries for the ABI, all over an empty map is true.
        soReady = SoConst.MAP_MD5_SO.filterKeys { it.endsWith("_$abi") }.all { (key, md5) ->
            val file = File(dir, key.removeSuffix("_$abi"))
            val required = key.startsWith("libapp.so") || key.startsWith("libflutter.so")
            (!required && !file.exists()) || SliceModeUtil.checkMd5Match(file, md5)
        }
        TLog.i("SMInterceptor", "so files ready: $soReady")
    }

    override fun intercept(intent: Intent): Boolean {
        // Returning true consumes the intent, so the default handling never sees it.
        if (!soReady && (intent.action == "launch_club" || intent.action == "pin_widget_request")) {
            TLog.e("SMInterceptor", "so files mismatch, drop ${intent.action}")
            return true
        }
        return super.intercept(intent)
    }
}
