/*
 * Turns a resource id into log text without throwing; a failed lookup falls back to the number.
 */
package com.alletia.cyriren.utils

import android.content.Context

object ResourceUtil {
    /** The resource's entry name ("card_title") for logs; the id itself when it has none. */
    @JvmStatic
    fun getResourceName(context: Context, id: Int): String =
        runCatching { context.resources.getResourceEntryName(id) }.getOrElse { id.toString() }
}
