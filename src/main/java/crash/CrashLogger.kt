/*
 * Sends crash and exception reports to TLog at error level with the stack trace; report and
 * reportException differ only in the message prefix.
 */
package crash

import android.os.DeadSystemException
import com.alletia.common.log.TLog

/** Crash and exception logging (to TLog). */
object CrashLogger {
    private const val TAG = "CrashLogger"
    fun init(nativeLoaded: Boolean) {
        TLog.i(TAG, "init native=$nativeLoaded")
    }

    /** The system server is gone (the process is being torn down): nothing can be reported. */
    fun isSystemDead(t: Throwable): Boolean =
        generateSequence(t) { it.cause }.any { it is DeadSystemException }

    fun report(tag: String, t: Throwable) {
        TLog.e(TAG, "crash $tag", t)
    }

    fun reportException(tag: String, t: Throwable) {
        TLog.e(TAG, "exception $tag", t)
    }
}
