/*
 * Logs through android.util.Log, with an optional append-mode copy in a file. Writes and appender
 * changes are synchronized on the object, so lines from different threads don't interleave and no
 * line reaches a closed writer. The file writer buffers its lines until appenderFlush or close
 * pushes them out.
 */
package com.alletia.common.log

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.io.Writer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's log: each line goes to logcat and, once enableFileAppender has run, to the log file
 * `<path>/<name>.log` as well. Lines below the set level are dropped.
 */
object TLog {
    /**
     * Lowest level that is logged, compared by enum order: with WARN set, v, d and i return at
     * once.
     */
    private var level = Level.VERBOSE
    private var appender: Writer? = null
    /**
     * One shared formatter; it is used only inside the synchronized log, so only one caller
     * touches it at a time.
     */
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    @JvmStatic @JvmOverloads fun v(tag: String?, msg: String?, tr: Throwable? = null) = log(Level.VERBOSE, tag, msg, tr)
    @JvmStatic @JvmOverloads fun d(tag: String?, msg: String?, tr: Throwable? = null) = log(Level.DEBUG, tag, msg, tr)
    @JvmStatic @JvmOverloads fun i(tag: String?, msg: String?, tr: Throwable? = null) = log(Level.INFO, tag, msg, tr)
    @JvmStatic @JvmOverloads fun w(tag: String?, msg: String?, tr: Throwable? = null) = log(Level.WARN, tag, msg, tr)
    @JvmStatic @JvmOverloads fun e(tag: String?, msg: String?, tr: Throwable? = null) = log(Level.ERROR, tag, msg, tr)

    @JvmStatic
    fun printStackTrace(tr: Throwable) = log(Level.ERROR, "TLog", tr.message, tr)

    @JvmStatic
    fun setLevel(level: Level) {
        this.level = level
    }

    @JvmStatic
    @Synchronized
    fun enableFileAppender(context: Context, isDebug: Boolean, path: String, name: String, mode: Int, cacheDays: Long) {
        // Closing the earlier writer first (which flushes it) lets a second call switch files.
        appender?.close()
        val dir = File(path).apply { mkdirs() }
        // true opens the file in append mode, so earlier runs' lines stay; an empty name falls
        // back to the package name, as in <path>/<packageName>.log.
        appender = FileWriter(File(dir, "${name.ifEmpty { context.packageName }}.log"), true)
        // Debug builds force VERBOSE; otherwise the level stays as set.
        if (isDebug) level = Level.VERBOSE
    }

    @JvmStatic
    @Synchronized
    fun appenderFlush(isSync: Boolean) {
        appender?.flush()
    }

    @Synchronized
    private fun log(lv: Level, tag: String?, msg: String?, tr: Throwable?) {
        if (lv < level) return
        val text = if (tr == null) msg ?: "" else "${msg ?: ""}\n${Log.getStackTraceString(tr)}"
        Log.println(lv.priority, tag ?: "", text)
        // The file line is the time, the level's first letter and the tag, as in "<time> W/Net:
        // timeout"; the tag goes in as is, so null shows as null.
        appender?.apply { write("${timeFormat.format(Date())} ${lv.name[0]}/$tag: $text\n") }
    }
}
