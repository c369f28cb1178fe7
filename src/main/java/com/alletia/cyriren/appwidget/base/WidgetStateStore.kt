/*
 * Keeps one string per WidgetInternalType in MMKV, keyed by the constant's name, so renaming a
 * constant loses its state; extraOf gives "" when nothing was stored.
 */
package com.alletia.cyriren.appwidget.base

import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.cyriren.utils.MMKVUtil

/** Per-type state string, sent as the extra of the widget_delete event. */
object WidgetStateStore {
    private fun key(t: WidgetInternalType) = "widget_state_${t.name}"

    fun extraOf(t: WidgetInternalType): String = MMKVUtil.decodeString(key(t), "") ?: ""

    fun reset(t: WidgetInternalType, v: String) = MMKVUtil.encodeString(key(t), v)
}
