/*
 * Keeps the widget refresh alarm's period in MMKV. updateAlarmInterval stores a reply's kv
 * switches through WidgetConfigMgr and its positive aRefreshTime in seconds; getInterval returns
 * it in milliseconds.
 */
package com.alletia.cyriren.appwidget

import android.content.Context
import com.alletia.cyriren.appwidget.base.BaseWidgetReply
import com.alletia.cyriren.appwidget.base.WidgetConfigMgr
import com.alletia.cyriren.utils.MMKVUtil

/** The refresh alarm's interval: config.aRefreshTime (seconds) of the last reply, with a floor. */
object AlarmIntervalProvider {
    private const val KEY = "alarm_refresh_interval_s"
    private const val DEFAULT_S = 30 * 60
    private const val MIN_S = 5 * 60

    /**
     * Default 1800 s, never below 300 s: stored 120 gives 300000 ms, and stored 3600 gives 3600000
     * ms.
     */
    fun getInterval(): Long = maxOf(MMKVUtil.decodeInt(KEY, DEFAULT_S), MIN_S) * 1000L

    fun updateAlarmInterval(context: Context, reply: BaseWidgetReply?) {
        reply ?: return
        WidgetConfigMgr.save(reply.kv)
        val s = reply.config?.aRefreshTime ?: 0
        // Zero, negative or missing times keep the value stored before.
        if (s > 0) MMKVUtil.encodeInt(KEY, s)
    }
}
