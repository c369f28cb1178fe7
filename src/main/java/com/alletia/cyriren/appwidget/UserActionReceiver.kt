/*
 * Handles widget broadcasts for manual, alarm and auth-change refreshes, paging, tab switches and
 * smart-card actions. onReceive first offers the intent to a Lua script when enabled, and the
 * native path runs only if the script does not load, yields no result, or returns a false value.
 * The native path stops and cancels all alarm work when no widget is added. Otherwise it parses
 * the intent into ReceiverParams, runs periodic tasks and smart-widget side effects, then checks
 * skip conditions before choosing one of four refresh routes. Any Throwable on that path is logged
 * and reported instead of propagated.
 */
package com.alletia.cyriren.appwidget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.alletia.common.log.TLog
import com.alletia.cyriren.appwidget.base.WidgetConfigMgr
import com.alletia.cyriren.appwidget.combine.CombineWidgetHelper
import com.alletia.cyriren.appwidget.commercial.PageableCommercialHelper
import com.alletia.cyriren.appwidget.dynamic.LuaScriptDownloader
import com.alletia.cyriren.appwidget.dynamic.WidgetPatchConfig
import com.alletia.cyriren.appwidget.util.HapticFeedbackHelper
import com.alletia.cyriren.appwidget.util.PageUtil
import com.alletia.cyriren.appwidget.util.WidgetEventUtil
import com.alletia.cyriren.appwidget.util.WidgetReqHelper
import com.alletia.cyriren.utils.MMKVUtil
import com.alletia.cyriren.utils.report.ReportUtil

import lua.LuaScriptRunner
import crash.CrashLogger

import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs
import org.luaj.vm2.lib.jse.CoerceJavaToLua

/**
 * 用户操作有关的事件, 包括自定义刷新、系统定时刷新、切换tab、卡片事件等
 */
class UserActionReceiver : BroadcastReceiver() {
    /**
     * Intent snapshot whose derived values are computed getters, re-evaluated on every access;
     * shouldAcquireWakeLock reads config each time it is read.
     */
    private data class ReceiverParams(
        val action: String?,
        val from: String,
        val widgetType: WidgetCommonType.WidgetInternalType?,
        val widgetId: Int,
        val extraInfo: Bundle,
        val type: String?
    ) {
        /**
         * Same Bundle as extraInfo, so the "switch_type" added in parseParams reaches every
         * refresh call that receives extras.
         */
        val extras: Bundle
            get() = extraInfo

        val shouldAcquireWakeLock: Boolean
            get() {
                val acquireWakeLock = WidgetConfigMgr.optBool("widget_req_wakelock", true)
                return acquireWakeLock
            }

        /**
         * Manual wins over the action: from "manual" with the alarm action gives "manual". From
         * "x" with the auth-changed action gives "auth_change", and an unmatched action passes
         * from through.
         */
        val refreshSource: String
            get() {
                return if (isManual) {
                    "manual"
                } else if (action == "com.alletia.cyriren.auth_changed") {
                    "auth_change"
                } else if (action == "com.alletia.cyriren.alarm_refresh_data") {
                    "alarm"
                } else {
                    from
                }
            }

        /**
         * A page action in from triggers a refresh even when the action itself is none of the
         * three refresh actions.
         */
        val shouldRefresh: Boolean get() {
            return action == "com.alletia.cyriren.refresh_data"
                    || action == "com.alletia.cyriren.alarm_refresh_data"
                    || action == "com.alletia.cyriren.auth_changed"
                    || PageUtil.isPageAction(from)
        }

        /**
         * Manual takes precedence over type: from "manual" with type "smart_widget_tab" gives 3,
         * not 1.
         */
        val switchType: Int
            get() {
                return when {
                    isManual -> 3
                    type == "smart_widget_jump" -> 2
                    type == "smart_widget_tab" -> 1
                    else -> 0
                }
            }

        /**
         * Based on the "from" extra, not the action, so an alarm action whose from is not "alarm"
         * does not count here.
         */
        val isAlarm: Boolean
            get() = from == "alarm"
        val isManual: Boolean
            get() = from == "manual"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (WidgetPatchConfig.enableUserActionLua() && tryExecuteLua(context, intent)) {
            return
        }
        // Also logged when Lua is disabled, since the condition short-circuits.
        TLog.w(TAG, "Lua execution failed or not available, fallback to native logic")
        handleNativeReceive(context, intent)
    }

    private fun handleNativeReceive(context: Context, intent: Intent?) {
        try {
            if (!AppWidgetHelper.hasAddedWidget(context)) {
                TLog.d(TAG, "app widget was not installed, cancel alarm")
                WidgetAlarmMgr.cancelAllWork(context)
                return
            }

            // From here on a widget exists; alarm work is cancelled only in the branch above.
            val params = parseParams(intent)
            val tabChanged = CombineWidgetHelper.isTabChanged(intent)
            TLog.i(
                TAG,
                "action:${params.action} from:${params.from} manual:${params.isManual} type:${params.type} " +
                        "switchType:${params.switchType} widgetId:${params.widgetId} " +
                        "widgetType:${params.widgetType} tabChanged:$tabChanged"
            )

            // These side effects run before the skip check, so they happen even when the refresh
            // is skipped.
            runPeriodicTasks(context, params)
            handleSmartWidgetAction(context, intent, params)

            if (shouldSkipRefresh(context, intent, params, tabChanged)) {
                return
            }

            // Reported only for broadcasts that passed every skip condition.
            WidgetEventUtil.reportManuRefresh(params.from, params.widgetType, intent)

            dispatchRefresh(context, params)
        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e(TAG, "onReceive e: ${e.message}")
            CrashLogger.reportException(TAG, e)
        }
    }

    /**
     * A null intent or missing extras give from "", widgetId -1 and a fresh Bundle, so the getters
     * never see a null from or Bundle.
     */
    private fun parseParams(intent: Intent?): ReceiverParams {
        val params = ReceiverParams(
            action = intent?.action,
            from = intent?.getStringExtra("from") ?: "",
            widgetType = getWidgetTypeFromIntent(intent),
            widgetId = intent?.getIntExtra("widgetId", -1) ?: -1,
            extraInfo = intent?.extras ?: Bundle(),
            type = intent?.getStringExtra("type")
        )
        params.extraInfo.putInt("switch_type", params.switchType)

        return params
    }

    /**
     * The Lua script update check runs on every native broadcast when enabled. The register job
     * starts only when from is "alarm".
     */
    private fun runPeriodicTasks(context: Context, params: ReceiverParams): Unit {
        if (WidgetPatchConfig.enableLuaScriptUpdate()) {
            LuaScriptDownloader.checkAndUpdate(context)
        }

        if (!params.isAlarm) {
            return
        }

        WidgetAlarmMgr.startRegisterJob(context)
    }

    /**
     * The haptic feedback, "cur_widget" write and event report run only for "smart_widget_jump"
     * while smart widgets are enabled. Card removal, page-button refresh and tab-switch reporting
     * run regardless.
     */
    private fun handleSmartWidgetAction(context: Context, intent: Intent?, params: ReceiverParams) {
        if (WidgetConfigMgr.enableSmartWidget()) {
            if (params.type == "smart_widget_jump") {
                HapticFeedbackHelper.performHapticFeedback(context)
                val nextCardId = intent?.getStringExtra("id")
                TLog.i(
                    TAG,
                    "smart jump, save widget type, url:${intent?.dataString} $nextCardId"
                )
                // With no widget type the TYPE_FRIEND_4x2 ordinal is saved, matching the fallback
                // in SmartWidgetStrategy.tryFixCurWidgetType.
                MMKVUtil.encodeInt("cur_widget",
                    params.widgetType?.ordinal ?: WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2.ordinal)
                // A missing "id" extra becomes the string "null" through toString().
                val ext = hashMapOf("name" to "widget_card_operation", "scence" to "switch", "id" to nextCardId.toString())
                ReportUtil.reportEvent("ei", ext)
            }
        }

        WidgetEventUtil.processSmartWidgetRemoveCardAction(context, intent)

        if (PageUtil.needRefreshPageButton(params.from)) {
            // The page-button update is sent only when the intent carried a resolvable widget
            // type.
            params.widgetType?.let {
                GameDataReqService.sendUpdateWidgetEvent(
                    context, null,
                    it, params.widgetId, params.from, true, params.extras
                )
            }
        }

        WidgetEventUtil.reportWidgetTabSwitch(params.from, params.widgetType, intent, context)
    }

    /**
     * Checked in order and the first match wins. A combine paging widget without a tab change
     * returns before the card-operation check is ever called.
     */
    private fun shouldSkipRefresh(context: Context, intent: Intent?, params: ReceiverParams, tabChanged: Boolean): Boolean {
        if (CombineWidgetHelper.isCombinePagingWidget(params.from, params.widgetType) && !tabChanged) {
            TLog.i(TAG, "${params.widgetType} combine widget tab not changed, skip refresh")
            return true
        }

        if (WidgetEventUtil.smartWidgetCardOperation(context, intent)) {
            TLog.i(TAG, "${params.widgetType} smart widget card operation, skip refresh")
            return true
        }

        if (PageableCommercialHelper.isCommercialPageAction(params.from, params.widgetType)) {
            TLog.d(TAG, "${params.widgetType} commercial page action, skip refresh")
            HapticFeedbackHelper.performHapticFeedback(context)
            return true
        }
        return false
    }

    /**
     * Routes are tried in order: manual, then paging, then wake-lock refresh of all widgets, then
     * a plain request. For example, the alarm action with from "alarm" and the wakelock flag at
     * its default true goes to refreshAllWidgetDataASyncWithWakeLock with from "alarm".
     */
    private fun dispatchRefresh(context: Context, params: ReceiverParams) {
        if (!params.shouldRefresh) {
            TLog.d(TAG, "action:${params.action} skip refresh")
            return
        }
        when {
            params.isManual -> {
                WidgetReqHelper.manualRefresh(
                    context,
                    params.widgetType,
                    params.widgetId,
                    params.refreshSource,
                    params.extras
                )
            }

            PageUtil.isPageAction(params.from) -> {
                WidgetReqHelper.paginationRefresh(
                    context,
                    params.widgetType,
                    params.widgetId,
                    params.refreshSource,
                    params.extras
                )
            }

            params.shouldAcquireWakeLock -> {
                WidgetReqHelper.refreshAllWidgetDataASyncWithWakeLock(
                    context,
                    params.from,
                    params.extras
                )
            }

            else -> {
                // A new refresh_data intent is built so the request carries the normalized
                // refreshSource as from, plus the original extras.
                GameDataReqService.doRequestData(context, Intent("com.alletia.cyriren.refresh_data").apply {
                    putExtra("from", params.refreshSource)
                    putExtras(params.extras)
                })
            }
        }
    }

    /**
     * Returns false when the script does not load or callFunction yields null. Otherwise the first
     * return value decides, and LuaJ's toboolean treats only nil and false as false. A null intent
     * is passed to Lua as NIL.
     */
    private fun tryExecuteLua(context: Context, intent: Intent?): Boolean {
        val luaFile = "receiver/user_action_receiver.lua"
        val luaRunner = LuaScriptRunner
        val globals = luaRunner.loadScript(context, luaFile) ?: return false
        val args = LuaValue.varargsOf(
            arrayOf(
                CoerceJavaToLua.coerce(context),
                if (intent != null) CoerceJavaToLua.coerce(intent) else LuaValue.NIL
            )
        )
        val result: Varargs? = luaRunner.callFunction(globals, "onReceive", "onReceive", args, luaFile) {
            it.arg1().toboolean()
        }
        if (result == null) {
            return false
        }

        val handled = result.arg1().toboolean()
        TLog.d(TAG, "Lua onReceive executed, result: $handled")
        return handled
    }

    /**
     * A missing ordinal is passed on as -1; what that maps to depends on
     * AppWidgetHelper.getWidgetType.
     */
    private fun getWidgetTypeFromIntent(intent: Intent?): WidgetCommonType.WidgetInternalType? {
        val widgetTypeOrdinal = intent?.getIntExtra("widget_type_ordinal", -1) ?: -1
        return AppWidgetHelper.getWidgetType(widgetTypeOrdinal)
    }

    companion object {
        private const val TAG = "UserActionReceiver"
    }
}
