/*
 * Wraps LogUtil, tagging every message with the module name in braces: Logger("CrashUtil") logs
 * under "{CrashUtil}".
 */
package com.belmeno.mgpa.toolkit.util

import android.util.Log

class Logger(moduleTag : String) {

    private val TAG = "{${moduleTag}}"

    /**
     * The message lambda runs only when debug logging is open.
     */
    fun debug(msg : () -> String) {
        if (LogUtil.isDebugLogOpen()) {
            LogUtil.d(TAG, msg())
        }
    }

    fun error(s: String?, throwable: Throwable? = null) {
        LogUtil.e(TAG, s)
        throwable?.let {
            LogUtil.e(TAG, Log.getStackTraceString(it))
        }

    }

    fun info(s: String?) {
        LogUtil.i(TAG, s)
    }

    fun print(s: String?) {
        LogUtil.i(TAG, s)
    }

}
