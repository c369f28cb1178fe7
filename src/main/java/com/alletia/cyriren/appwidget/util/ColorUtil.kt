package com.alletia.cyriren.appwidget.util

import android.graphics.Color

/** Colours sent by the server ("#RRGGBB" / "#AARRGGBB"); null when empty or malformed. */
object ColorUtil {
    fun parseColor(color: String?): Int? =
        if (color.isNullOrBlank()) null else runCatching { Color.parseColor(color.trim()) }.getOrNull()
}
