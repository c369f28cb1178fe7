package crash

import com.alletia.common.log.TLog

/** Reports caught exceptions (logged here; the crash SDK is not part of the app). */
object CrashLogger {
    fun reportException(tag: String, t: Throwable) = TLog.e(tag, t.message, t)

    fun report(tag: String, t: Throwable) = reportException(tag, t)
}
