/*
 * Gates the video tools' debug lines on a flag set by setDebugLog; while the flag is off, log
 * drops them.
 */
package videolog

import com.alletia.common.log.TLog

/** The video tools' log: lines go to TLog only while debug logging is on. */
object VideoLogger {
    /**
     * Off by default, so nothing is logged until setDebugLog(true) is called.
     */
    private var debugLog = false

    fun setDebugLog(debugLog: Boolean) {
        this.debugLog = debugLog
    }

    fun log(tag: String, msg: String) {
        if (debugLog) TLog.d(tag, msg)
    }
}
