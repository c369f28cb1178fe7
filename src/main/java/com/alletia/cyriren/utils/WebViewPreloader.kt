/*
 * Asking WebSettings for the default user agent makes the system load WebView; this waits until
 * the main thread first idles, happens once per process, and a failure is only logged.
 */
package com.alletia.cyriren.utils

import android.content.Context
import android.os.Looper
import android.webkit.WebSettings
import com.alletia.common.log.TLog

/** Loads the WebView provider ahead of the first web page, once, when the main thread is idle. */
object WebViewPreloader {
    private var done = false

    @JvmStatic
    fun preload(context: Context) {
        if (done) return
        done = true
        val app = context.applicationContext
        Looper.getMainLooper().queue.addIdleHandler {
            runCatching { WebSettings.getDefaultUserAgent(app) }
                .onFailure { TLog.w("WebViewPreloader", "preload failed: $it") }
            // Returning false removes the idle handler after its one run.
            false
        }
    }
}
