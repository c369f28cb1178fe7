/*
 * Formats epoch milliseconds in the device's default time zone, as a time alone or as a date with
 * a time.
 */
package com.alletia.cyriren.appwidget

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Times in widget logs and debug texts. */
object DateFormatter {
    /**
     * A new SimpleDateFormat per call means no formatter instance is shared between threads.
     */
    fun timeOnly(ts: Long): String = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(ts))

    fun format(ts: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(ts))
}
