/*
 * Delegates to LocalPushMessage.parseColor, so widget colours and push colours follow the same
 * parsing rules.
 */
package com.alletia.cyriren.appwidget.util

import com.alletia.cyriren.appwidget.push.LocalPushMessage

/** Colours sent by the server ("#RRGGBB" / "#AARRGGBB"); null when empty or malformed. */
object ColorUtil {
    fun parseColor(color: String?): Int? = LocalPushMessage.parseColor(color)
}
