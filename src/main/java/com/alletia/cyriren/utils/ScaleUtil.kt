/*
 * Scales a size by a rate, rounding to nearest: 15 at 0.5 gives 8, and 20 at 0.01 rounds to 0,
 * lifted to 1.
 */
package com.alletia.cyriren.utils

import android.content.Context
import kotlin.math.roundToInt

object ScaleUtil {
    /**
     * Scales size by scaleRate (never below 1 px); without a reference size (baseSize <= 0) size is
     * returned as it is.
     */
    @JvmStatic
    fun scaleSize(baseSize: Int, context: Context, size: Int, scaleRate: Float): Int {
        if (baseSize <= 0) return size
        return (size * scaleRate).roundToInt().coerceAtLeast(1)
    }
}
