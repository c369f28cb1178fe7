package com.alletia.cyriren.utils

import android.content.Context

/** A resource id's entry name for logs ("0x…" when it is not a resource). */
object ResourceUtil {
    fun getResourceName(context: Context, id: Int): String =
        runCatching { context.resources.getResourceEntryName(id) }.getOrDefault("0x" + Integer.toHexString(id))
}
