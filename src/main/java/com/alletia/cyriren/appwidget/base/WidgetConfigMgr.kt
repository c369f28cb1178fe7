/*
 * Server string switches kept in MMKV under the widget_cfg_ prefix and parsed on every read. save
 * writes each pair. The opt readers return the given default when a key was never stored or holds
 * "".
 */
package com.alletia.cyriren.appwidget.base

import com.alletia.common.log.TLog
import com.alletia.cyriren.utils.MMKVUtil

/**
 * Server-driven widget switches: the kv of the widget replies, kept in MMKV under
 * "widget_cfg_<key>" (written by AlarmIntervalProvider.updateAlarmInterval), read with defaults.
 */
object WidgetConfigMgr {
    private const val PREFIX = "widget_cfg_"

    fun save(kv: Map<String, String>?) {
        // Only the keys in kv are overwritten; keys the server stops sending keep their old
        // values, and a null kv changes nothing.
        kv?.forEach { (k, v) -> MMKVUtil.encodeString(PREFIX + k, v) }
    }

    private fun opt(key: String): String? = MMKVUtil.decodeString(PREFIX + key, "").takeIf { it.isNotEmpty() }

    /**
     * Only "1" or "true" in any case count as true: "TRUE" gives true, "yes" or "0" gives false,
     * and no value gives def.
     */
    fun optBool(key: String, def: Boolean): Boolean = opt(key)?.let { it == "1" || it.equals("true", true) } ?: def

    /**
     * Text that isn't a whole number gives def: "30" gives 30, "30s" gives def.
     */
    fun optInt(key: String, def: Int): Int = opt(key)?.toIntOrNull() ?: def

    fun optLong(key: String, def: Long): Long = opt(key)?.toLongOrNull() ?: def

    fun enableSmartWidget(): Boolean = optBool("enable_smart_widget", false)

    fun combineWidget(): Boolean = optBool("combine_widget", false)

    fun delaySaveWidgetConfig(): Boolean = optBool("delay_save_widget_config", true)

    fun friendWidgetLayoutLtr(): Boolean = optBool("friend_widget_layout_ltr", false)

    fun syncTLogIfConfig() {
        // Flushes TLog's file writer only while sync_tlog is on.
        if (optBool("sync_tlog", false)) TLog.appenderFlush(true)
    }
}
