/*
 * Formats how long ago someone was last online as minutes, hours or days, always rounding down.
 */
package com.alletia.cyriren.appwidget.util

import android.content.Context
import com.alletia.cyriren.appwidget.StringRes

object TimeUtil {
    /** "Last online ... ago" for a time in milliseconds; 0 (never seen) reads as offline. */
    fun getIntervalFestival(ctx: Context, millis: Long): String {
        if (millis <= 0L) return ctx.getString(StringRes.status_offline)
        // A time in the future clamps to 0 and reads as just now. For example, 150 minutes gives 2
        // hours and 3000 minutes gives 2 days.
        val minutes = ((System.currentTimeMillis() - millis) / 60_000L).coerceAtLeast(0L)
        return when {
            minutes < 1 -> ctx.getString(StringRes.last_online_just_now)
            minutes < 60 -> ctx.getString(StringRes.last_online_minutes, minutes)
            minutes < 24 * 60 -> ctx.getString(StringRes.last_online_hours, minutes / 60)
            else -> ctx.getString(StringRes.last_online_days, minutes / (24 * 60))
        }
    }
}
