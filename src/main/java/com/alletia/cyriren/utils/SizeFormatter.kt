/*
 * Formats megabytes with a dot decimal in any locale: 0.1234 gives "0.12MB".
 */
package com.alletia.cyriren.utils

import java.util.Locale

/** A size in MB as report text, two decimals ("12.50MB"). */
object SizeFormatter {
    @JvmStatic
    fun format(mb: Double): String = String.format(Locale.US, "%.2fMB", mb)
}
