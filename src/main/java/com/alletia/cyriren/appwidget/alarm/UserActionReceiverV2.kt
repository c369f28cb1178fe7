/*
 * Turns refresh, auth-change and alarm broadcasts into widget data requests. If no widget is
 * installed, it cancels both alarm schedulers and stops. For broadcasts whose "from" extra is
 * "alarm", it reschedules or migrates alarms before anything else. The action is then filtered, a
 * "from" label is derived, and either one widget (manual refresh) or all widgets are requested
 * through WidgetReqHelper.
 */
package com.alletia.cyriren.appwidget.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.SeparateAlarmScheduler
import com.alletia.cyriren.appwidget.UnifiedAlarmScheduler
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.cyriren.appwidget.base.WidgetConfigMgr
import com.alletia.cyriren.appwidget.util.WidgetReqHelper
import com.alletia.cyriren.utils.report.ReportHelper
import logging.LogHelper

class UserActionReceiverV2 : BroadcastReceiver() {

    companion object {
        private const val TAG = "UserActionReceiverV2"

        private const val EXTRA_WIDGET_TYPE_ORDINAL = "widget_type_ordinal"
        private const val EXTRA_FROM = "from"
        private const val EXTRA_TYPE = "type"
        private const val EXTRA_EXTRA = "extra"

        private const val EXTRA_MANUAL = "manual"
        private const val EXTRA_ALARM = "alarm"
        private const val EXTRA_AUTH_STATUS_CHANGED = "auth_change"

        private const val KEY_WIDGET_REQ_WAKELOCK = "widget_req_wakelock"

        private const val ACTION_REFRESH_DATA = "com.alletia.cyriren.refresh_data"
        private const val ACTION_AUTH_STATUS_CHANGED = "com.alletia.cyriren.auth_changed"
        private const val ACTION_ALARM_REFRESH_DATA = "com.alletia.cyriren.alarm_refresh_data"
        private const val ACTION_ALARM_REFRESH_DATA_BATTLE_RECORD = "com.alletia.cyriren.alarm_refresh_data.Battle"
        private const val ACTION_ALARM_REFRESH_DATA_PK = "com.alletia.cyriren.alarm_refresh_data.PK"
        private const val ACTION_ALARM_REFRESH_DATA_FRIEND = "com.alletia.cyriren.alarm_refresh_data.Friend"
    }

    /**
     * Returns the widget type, or null. A valid ordinal extra wins: with ordinal 0, entries[0] is
     * returned. A missing extra, a null intent or an out-of-range ordinal falls back to the
     * per-type alarm action.
     */
    private fun resolveWidgetType(intent: Intent?): WidgetInternalType? {
        val intentWidgetTypeOrdinal = intent?.getIntExtra(EXTRA_WIDGET_TYPE_ORDINAL, -1) ?: -1
        if (intentWidgetTypeOrdinal in WidgetInternalType.entries.indices) {
            return WidgetInternalType.entries[intentWidgetTypeOrdinal]
        }

        // The bare ACTION_ALARM_REFRESH_DATA action has no suffix, so it lands in else and yields
        // null.
        return when (intent?.action) {
            ACTION_ALARM_REFRESH_DATA_BATTLE_RECORD -> WidgetInternalType.TYPE_BATTLE_RECORD
            ACTION_ALARM_REFRESH_DATA_PK -> WidgetInternalType.TYPE_PK
            ACTION_ALARM_REFRESH_DATA_FRIEND -> WidgetInternalType.TYPE_FRIEND_2x2
            else -> {
                LogHelper.w(TAG, "unknown widget type")
                return null
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // No request is sent when no widget exists, and both kinds of alarm are cancelled so they
        // stop firing.
        if (!AppWidgetHelper.isWidgetInstalled(context)) {
            LogHelper.w(TAG, "app widget was not installed, cancel alarm")
            UnifiedAlarmScheduler.cancel(context)
            SeparateAlarmScheduler.cancel(context)
            return
        }

        val action = intent?.action
        // Both this flag and fromAlarm read the same extra, so at most one of them is true.
        val manualRefresh = intent?.getStringExtra(EXTRA_FROM).orEmpty() == EXTRA_MANUAL
        // A missing "widgetId" extra or a null intent gives -1.
        val widgetId = intent?.getIntExtra("widgetId", -1) ?: -1
        val widgetType = resolveWidgetType(intent)

        val fromAlarm = intent?.getStringExtra(EXTRA_FROM).orEmpty() == EXTRA_ALARM

        LogHelper.d(
            TAG, "action: $action from:${intent?.getStringExtra(EXTRA_FROM).orEmpty()} " +
                    "manualRefresh:$manualRefresh " +
                    "reqWithWakeLock:${WidgetConfigMgr.getBoolean(KEY_WIDGET_REQ_WAKELOCK, false)} " +
                    "widgetId:$widgetId type:${widgetType?.name.orEmpty()}"
        )

        // This runs before the action filter below, so an alarm-origin broadcast with an unknown
        // action still changes the alarm schedule.
        if (fromAlarm) {
            if (!WidgetConfigMgr.isUnifiedAlarmEnabled()) {
                // alarm中升级
                SeparateAlarmScheduler.migrateToUnified(context)
                UnifiedAlarmScheduler.cancel(context)
                LogHelper.i(TAG, "switch from separate alarm to unified alarm")
            } else {
                // 正常刷新
                widgetType?.let { UnifiedAlarmScheduler.schedule(context, it) }
                SeparateAlarmScheduler.cancel(context)
            }
        }

        val reqFromLoginStatusChanged = action == ACTION_AUTH_STATUS_CHANGED
        // This report is sent before the action check, so a manual broadcast with an unknown
        // action is still reported.
        if (manualRefresh) {
            ReportHelper.report(
                "ei",
                hashMapOf(
                    "name" to "widget_refresh",
                    "from" to intent?.getStringExtra(EXTRA_FROM).orEmpty(),
                    "desc" to widgetType?.name.orEmpty(),
                    "type" to intent?.getStringExtra(EXTRA_TYPE).orEmpty(),
                    "extra" to intent?.getStringExtra(EXTRA_EXTRA).orEmpty()
                )
            )
        }

        when {
            // Accepts refresh_data, auth_changed, or any action starting with the alarm prefix,
            // including the .Battle, .PK and .Friend forms. A null action becomes "", which
            // matches none of these and returns here.
            action != ACTION_REFRESH_DATA && !action.orEmpty().startsWith(ACTION_ALARM_REFRESH_DATA) && !reqFromLoginStatusChanged -> {
                LogHelper.w(TAG, "unknown action: $action, skip req data")
                return
            }
        }

        val fromValue = intent?.getStringExtra(EXTRA_FROM)
        // Order sets priority: an auth_changed broadcast whose from extra is "manual" is labelled
        // "manual", not "auth_change".
        val from = when {
            manualRefresh -> EXTRA_MANUAL
            action == ACTION_AUTH_STATUS_CHANGED -> EXTRA_AUTH_STATUS_CHANGED
            action.orEmpty().startsWith(ACTION_ALARM_REFRESH_DATA) -> EXTRA_ALARM
            else -> fromValue.orEmpty()
        }

        // The intent's own extras are passed through unchanged; an empty Bundle is used when there
        // are none.
        val extras = intent?.extras ?: Bundle()

        // Request data of widget
        if (manualRefresh) {
            // widgetType may be null and widgetId may be -1 when those extras are missing or
            // unresolved.
            WidgetReqHelper.requestWithWidgetId(context, widgetType, widgetId, from, extras)
        } else {
            WidgetReqHelper.requestAll(context, from, extras)
        }
    }
}
