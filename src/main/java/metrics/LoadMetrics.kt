package metrics

import com.alletia.common.log.TLog

/** Timings of the Lua runtime's start, logged. */
object LoadMetrics {
    fun reportInit(durationMs: Long, useDownloaded: Boolean, binaryMode: Boolean) =
        TLog.i("LoadMetrics", "lua init ${durationMs}ms downloaded:$useDownloaded binary:$binaryMode")
}
