package com.alletia.cyriren.utils

import android.content.Context

/** Scales a size in pixels by the widget's scale rate (1 keeps it). */
object ScaleUtil {
    fun scaleSize(baseSize: Int, context: Context, size: Int, scaleRate: Float = 1f): Int =
        if (baseSize <= 0) size else (size * scaleRate).toInt()
}
