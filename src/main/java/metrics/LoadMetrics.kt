/*
 * Writes Lua timings to TLog: the runtime's start at info level, and each script load at debug
 * level with its source and cache state.
 */
package metrics

import com.alletia.common.log.TLog

/** Timings of the Lua runtime's start and of each script load, logged. */
object LoadMetrics {
    fun reportInit(durationMs: Long, useDownloaded: Boolean, binaryMode: Boolean) =
        TLog.i("LoadMetrics", "lua init ${durationMs}ms downloaded:$useDownloaded binary:$binaryMode")

    fun reportLoad(path: String, source: String, cached: Boolean, loaded: Boolean, durationMs: Long) =
        TLog.d("LoadMetrics", "lua load $path from $source cached:$cached loaded:$loaded ${durationMs}ms")
}
