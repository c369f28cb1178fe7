/*
 * Routes widget data refreshes to the request service that matches each widget. collectTasks pairs
 * a service with a widget id for every installed widget kind, and the two bulk refresh methods run
 * that list either asynchronously with a wake lock or synchronously. manualRefresh handles one
 * widget, chosen by its internal type, and paginationRefresh chooses a service from the
 * smart-widget flag and the tab key. The smart-widget and combine-widget settings are read from
 * WidgetConfigMgr on every call, so a config change takes effect at the next refresh.
 */
package com.alletia.cyriren.appwidget.util

import android.content.Context
import android.os.Bundle

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alletia.common.log.TLog
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.GameDataReqService
import com.alletia.cyriren.appwidget.CyrirenAppLargeWidget
import com.alletia.cyriren.appwidget.CyrirenAppSmallWidget
import com.alletia.cyriren.appwidget.WidgetCommonType
import com.alletia.cyriren.appwidget.base.WidgetConfigMgr
import com.alletia.cyriren.appwidget.battle.BattleReqService
import com.alletia.cyriren.appwidget.battle.CyrirenBattleWidget
import com.alletia.cyriren.appwidget.combine.CombineWidgetHelper
import com.alletia.cyriren.appwidget.commercial.CommercialReqService
import com.alletia.cyriren.appwidget.commercial.CommercialWidget
import com.alletia.cyriren.appwidget.friend.LargeFriendReqService
import com.alletia.cyriren.appwidget.friend.SmallFriendReqService
import com.alletia.cyriren.appwidget.pk.PkInfoReqService
import com.alletia.cyriren.appwidget.smartwidget.ACCompanyWidgetReqService

object WidgetReqHelper {
    const val TAG = "WidgetReqHelper"

    /**
     * One entry per widget instance to refresh; the same service type can appear in several
     * entries with different widget ids.
     */
    private data class RefreshTask(val service: GameDataReqService, val widgetId: Int)

    /**
     * 收集需要刷新的所有小组件
     */
    private fun collectTasks(context: Context): List<RefreshTask> {
        /**
         * Tasks are appended in a fixed order: large, small, each PK, battle, commercial. Both
         * bulk refresh methods run them in that order.
         */
        val tasks = mutableListOf<RefreshTask>()
        val enableSmartWidget = WidgetConfigMgr.enableSmartWidget()

        // 大好友小组件
        val largeId = AppWidgetHelper.getPartialWidgetId(context, CyrirenAppLargeWidget::class.java)
        if (largeId != null) {
            val storedType = CombineWidgetHelper.getStoredWidget()
            TLog.d(
                TAG,
                "collectTasks largeId:$largeId storedType:$storedType enableSmartWidget:$enableSmartWidget"
            )
            // In smart mode the large widget always gets ACCompanyWidgetReqService, whatever type
            // is stored.
            if (enableSmartWidget) {
                tasks += RefreshTask(ACCompanyWidgetReqService(), largeId)
            } else {
                // With combine mode on, any stored type other than the friend 4x2 takes this
                // branch, including null. Only TYPE_BATTLE_RECORD queues a task. For example, a
                // stored TYPE_PK or null adds nothing for largeId.
                if (WidgetConfigMgr.combineWidget() && storedType != WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2) {
                    // 组合小组件模式：根据存储的类型刷新
                    if (storedType == WidgetCommonType.WidgetInternalType.TYPE_BATTLE_RECORD) {
                        tasks += RefreshTask(BattleReqService(), largeId)
                    }
                } else {
                    // 默认：刷新好友数据
                    tasks += RefreshTask(LargeFriendReqService(), largeId)
                }
            }
        } else {
            // A missing large widget is logged at error level, but collection still goes on to the
            // other widgets.
            TLog.e(TAG, "no large friend widget installed, skip refresh")
        }

        // 小好友小组件
        val smallId = AppWidgetHelper.getPartialWidgetId(context, CyrirenAppSmallWidget::class.java)
        if (smallId != null) {
            tasks += RefreshTask(SmallFriendReqService(), smallId)
        }

        // PK 小组件（可能有多个）
        for (pkId in AppWidgetHelper.getPkWidgetIds(context)) {
            tasks += RefreshTask(PkInfoReqService(), pkId)
        }

        // 独立战报小组件
        val bwId =
            AppWidgetHelper.getPartialWidgetId(context, CyrirenBattleWidget::class.java)
        if (bwId != null) {
            // The standalone battle widget is queued separately from any battle task already added
            // for the large widget; the two differ only by widget id.
            tasks += RefreshTask(BattleReqService(), bwId)
        } else {
            TLog.d(TAG, "no battle widget installed, skip refresh")
        }

        // 商业小组件
        val commId = AppWidgetHelper.getPartialWidgetId(context, CommercialWidget::class.java)
        if (commId != null) {
            tasks += RefreshTask(CommercialReqService(), commId)
        } else {
            TLog.d(TAG, "no commercial widget installed, skip refresh")
        }

        /**
         * Each task is logged as internalType:widgetId.
         */
        TLog.d(TAG, "collectTasks total:${tasks.size} tasks:${tasks.map { "${it.service.getWidgetInternalType()}:${it.widgetId}" }}")
        return tasks
    }

    private fun refreshLargeWidgetAsync(
        context: Context,
        widgetId: Int,
        action: String,
        bundle: Bundle,
        enableSmartWidget: Boolean,
    ) {
        // Used for TYPE_BATTLE_RECORD. In smart mode the widget's class decides: the large widget
        // goes to ACCompanyWidgetReqService and any other class goes to BattleReqService. Without
        // smart mode it is always BattleReqService.
        if (enableSmartWidget) {
            val widgetClz = AppWidgetHelper.getWidgetClassById(context, widgetId)
            if (widgetClz == CyrirenAppLargeWidget::class.java) {
                ACCompanyWidgetReqService().refreshDataAsyncWithWakeLock(context, widgetId, action, bundle)
            } else {
                BattleReqService().refreshDataAsyncWithWakeLock(context, widgetId, action, bundle)
            }
        } else {
            BattleReqService().refreshDataAsyncWithWakeLock(context, widgetId, action, bundle)
        }
    }

    private fun refreshFriendWidgetAsync(
        context: Context,
        widgetId: Int,
        action: String,
        bundle: Bundle,
        enableSmartWidget: Boolean,
    ) {
        if (enableSmartWidget) {
            ACCompanyWidgetReqService().refreshDataAsyncWithWakeLock(context, widgetId, action, bundle)
        } else {
            // The friend data request is always sent first. The battle request below reuses the
            // same widget id, action and bundle.
            LargeFriendReqService().refreshDataAsyncWithWakeLock(context, widgetId, action, bundle)
            // 组合模式下由网络恢复触发的刷新，同时刷新战报
            if (WidgetConfigMgr.combineWidget() && isNetErrorRefresh(bundle)) {
                BattleReqService().refreshDataAsyncWithWakeLock(context, widgetId, action, bundle)
            }
        }
    }

    /**
     * 根据智能小组件开关和当前展示的 Tab 选择对应的 ReqService。
     */
    private fun selectReqService(
        enableSmartWidget: Boolean,
        widgetType: WidgetCommonType.WidgetInternalType?,
        tabKey: String?,
        bundle: Bundle,
    ): GameDataReqService {
        if (enableSmartWidget) {
            // 智能小组件：按实际展示的 widget 类型调用
            bundle.putInt("widget_type_ordinal", widgetType?.ordinal ?: -1)
            return ACCompanyWidgetReqService()
        }
        // Example: combine on with tabKey "battle_tab" gives BattleReqService. Combine off, or a
        // null or different tab, gives LargeFriendReqService.
        return if (WidgetConfigMgr.combineWidget() && tabKey == "battle_tab") {
            BattleReqService()
        } else {
            LargeFriendReqService()
        }
    }

    /**
     * 手动刷新时发送更新小组件事件（仅当配置项 manual_refresh_update_ui 开启时）。
     */
    private fun trySendManualRefreshUIEvent(
        context: Context,
        widgetType: WidgetCommonType.WidgetInternalType?,
        widgetId: Int,
        bundle: Bundle,
    ) {
        // The config defaults to false, so no event is sent unless it is explicitly enabled.
        if (!WidgetConfigMgr.optBool("manual_refresh_update_ui", false)) return
        // A null type is skipped because sendUpdateWidgetEvent is given the type to update.
        if (widgetType == null) {
            TLog.w(TAG, "trySendManualRefreshUIEvent widgetType is null, skip")
            return
        }
        GameDataReqService.sendUpdateWidgetEvent(
            context,
            null,
            widgetType,
            widgetId,
            "manual",
            true,
            bundle,
        )
    }

    /** 判断是否由网络恢复触发的刷新 */
    fun isNetErrorRefresh(extra: Bundle): Boolean =
        try {
            // The bundle's "extra" string holds JSON. If it is missing, Gson returns null for a
            // null input, the map is null, and the result is false.
            val json = extra.getString("extra")
            val typeOfMap = object : TypeToken<Map<String, Any?>>() {}.type
            // Malformed JSON, or an origin that is not a String (a ClassCastException on the
            // cast), ends up in the catch and returns false. For example, {"origin":"net_error"}
            // gives true.
            val map: Map<String, Any?>? = Gson().fromJson(json, typeOfMap)
            (map?.get("origin") as String?) == "net_error"
        } catch (e: Throwable) {
            TLog.w(TAG, "isNetErrorRefresh parse error: ${e.message}")
            false
        }

    /**
     * 手动刷新单个小组件。
     */
    fun manualRefresh(
        context: Context,
        widgetType: WidgetCommonType.WidgetInternalType?,
        widgetId: Int,
        reqFrom: String,
        extra: Bundle,
    ) {
        // The flag is read once and passed to both helpers, so the whole dispatch sees one value.
        val enableSmartWidget = WidgetConfigMgr.enableSmartWidget()
        TLog.d(
            TAG,
            "manualRefresh widgetType:$widgetType widgetId:$widgetId enableSmartWidget:$enableSmartWidget",
        )

        // 1. 按配置发送手动刷新 UI 事件
        trySendManualRefreshUIEvent(context, widgetType, widgetId, extra)

        // 2. 异步请求数据 + wakeLock
        when (widgetType) {
            // All three friend layouts share the same refresh path.
            WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2,
            WidgetCommonType.WidgetInternalType.TYPE_FRIEND_LEISURE,
            WidgetCommonType.WidgetInternalType.TYPE_FRIEND_WOW,
            -> {
                refreshFriendWidgetAsync(context, widgetId, reqFrom, extra, enableSmartWidget)
            }

            WidgetCommonType.WidgetInternalType.TYPE_BATTLE_RECORD -> {
                refreshLargeWidgetAsync(context, widgetId, reqFrom, extra, enableSmartWidget)
            }

            WidgetCommonType.WidgetInternalType.TYPE_FRIEND_2x2 -> {
                SmallFriendReqService().refreshDataAsyncWithWakeLock(context, widgetId, reqFrom, extra)
            }

            WidgetCommonType.WidgetInternalType.TYPE_PK -> {
                // 刷新所有 PK 小组件实例
                for (pkId in AppWidgetHelper.getPkWidgetIds(context)) {
                    PkInfoReqService().refreshDataAsyncWithWakeLock(context, pkId, reqFrom, extra)
                }
            }

            WidgetCommonType.WidgetInternalType.TYPE_COMMERCIAL -> {
                CommercialReqService().refreshDataAsyncWithWakeLock(context, widgetId, reqFrom, extra)
            }

            else -> {
                // A null widgetType also lands here, so no data request is made.
                TLog.w(TAG, "manualRefresh unknown widgetType:$widgetType, skip")
            }
        }
    }

    /**
     * 翻页时异步刷新数据
     */
    fun paginationRefresh(
        context: Context,
        widgetType: WidgetCommonType.WidgetInternalType?,
        widgetId: Int,
        reqFrom: String,
        extra: Bundle,
    ) {
        // Only page actions are accepted. Anything else is logged and nothing is requested.
        if (!PageUtil.isPageAction(reqFrom)) {
            TLog.e(TAG, "paginationRefresh only support page action, current:$reqFrom")
            return
        }

        val enableSmartWidget = WidgetConfigMgr.enableSmartWidget()
        // The tab key comes from "common_page_index". When it is null, the non-smart path falls
        // back to the friend service.
        val tabKey = extra.getString("common_page_index")
        TLog.d(
            TAG,
            "paginationRefresh widgetType:$widgetType widgetId:$widgetId tabKey:$tabKey enableSmartWidget:$enableSmartWidget",
        )
        // extra may already hold widget_type_ordinal, added by selectReqService.
        selectReqService(enableSmartWidget, widgetType, tabKey, extra)
            .refreshDataAsyncWithWakeLock(context, widgetId, reqFrom, extra)
    }

    /**
     * 异步刷新所有小组件（自动分发到各 ReqService）。
     */
    fun refreshAllWidgetDataASyncWithWakeLock(
        context: Context,
        reqFrom: String = "",
        extra: Bundle,
    ) {
        // Each task is dispatched without waiting for the previous one to finish. An empty list
        // dispatches nothing and logs 0 tasks.
        val tasks = collectTasks(context)
        for (task in tasks) {
            task.service.refreshDataAsyncWithWakeLock(context, task.widgetId, reqFrom, extra)
        }
        TLog.d(TAG, "refreshAllWidgetDataASyncWithWakeLock completed, ${tasks.size} tasks dispatched")
    }

    /**
     * 同步刷新所有小组件
     */
    fun refreshDataSync(
        applicationContext: Context,
        from: String = "",
        extra: Bundle,
    ) {
        // Tasks run one after another on the calling thread. An exception from one task is not
        // caught here, so it skips the remaining tasks.
        val tasks = collectTasks(applicationContext)
        for (task in tasks) {
            task.service.refreshDataSync(applicationContext, task.widgetId, from, extra)
        }
        TLog.d(TAG, "refreshDataSync completed, ${tasks.size} tasks executed")
    }
}
