/*
 * Base for home-screen widget providers whose content comes from a reply of type ReplyType, built
 * for each widget id with the help of subclasses. onReceive stores the incoming intent and context
 * in fields before the platform dispatch. onUpdate then either hands the update to a Lua script or
 * runs updateWidgets, which reads the stored intent's extras to choose the data, the loading state
 * and the auth and connection flags for each id. Subclasses supply cached or fallback JSON,
 * deserialize it, build the RemoteViews and bind them. widgetReply is overwritten for each id and
 * read afterwards to update the alarm interval, while the enable and disable callbacks keep the
 * installed-type list, alarm work and usage reports in step.
 */
package com.alletia.cyriren.appwidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.util.SparseArray
import android.widget.RemoteViews
import com.google.gson.Gson
import com.alletia.common.log.TLog
import com.alletia.flutter.utils.AuthUtil
import com.alletia.cyriren.appwidget.base.BaseWidgetReply
import com.alletia.cyriren.appwidget.base.WidgetConfigMgr
import com.alletia.cyriren.appwidget.base.WidgetStateStore
import com.alletia.cyriren.appwidget.dynamic.WidgetPatchConfig
import com.alletia.cyriren.appwidget.smartwidget.ACCompanyWidgetReqService
import com.alletia.cyriren.appwidget.util.PageUtil
import com.alletia.cyriren.appwidget.util.WidgetInstallHelper
import com.alletia.cyriren.utils.GameVersionProvider
import com.alletia.cyriren.utils.UserMgr
import com.alletia.cyriren.utils.report.ReportUtil
import lua.LuaScriptRunner
import crash.CrashLogger
import java.util.Arrays
import java.util.HashMap
import kotlin.math.abs
import org.luaj.vm2.LuaValue
import org.luaj.vm2.lib.jse.CoerceJavaToLua

abstract class BaseAppWidget<ReplyType : BaseWidgetReply>() : AppWidgetProvider() {

    companion object {
        /**
         * Age of the last successful request beyond which a system update asks the subclass for
         * fresh data.
         */
        const val ONE_MINUTE = 60 * 1000
        /**
         * Window in which a repeated system update for the same widget id is ignored.
         */
        const val TEN_SEC = 10 * 1000
        const val EXTRA_ITEM_UID = "uid"
        const val EXTRA_ITEM_POSITION = "item_pos"
        const val FROM_WIDGET_UPDATE_DATA_EVENT = "update_widget_data"
        /**
         * Boolean intent extra that marks a user refresh, but only together with from == "manual".
         */
        const val IS_REFRESH_ACTION = "is_refresh_action"
        /**
         * Intent extra holding reply JSON; outside system updates it is used as-is unless it is
         * null or blank.
         */
        const val WIDGET_REPLY_DATA = "reply_data"
        const val TAG = "BaseAppWidget"
        const val APP_WIDGET_INSTALL_KEY_SUFFIX = "_install_time"//记录安装时间
        const val APP_WIDGET_INSTALL_VERSION_KEY_SUFFIX = "_install_version"//记录安装时的版本号
    }

    protected var context: Context? = null

    /**
     * Intent of the broadcast being handled, stored by onReceive so updateWidgets and the Lua
     * script can read its extras.
     */
    var intent: Intent? = null
    protected var widgetReply: ReplyType? = null
        set(value) {
            field = value
        }

    abstract fun getRemoteViews(
        context: Context,
        noAuth: Boolean,
        appWidgetId: Int,
        widgetReply: ReplyType?,
        isLoadingState: Boolean,
        from: String?
    ): RemoteViews

    abstract fun getWidgetTypeStr(): String

    abstract fun getWidgetType(): WidgetCommonType.WidgetType

    abstract fun getWidgetInternalType(): WidgetCommonType.WidgetInternalType

    /**
     * Time of the last handled system update, keyed by widget id and kept only in this instance; a
     * missing id reads as 0, so the first event for an id is never skipped.
     */
    private val lastUpdateTimes = SparseArray<Long>();

    /**
     * Works only after onReceive has set intent, since every extra is read from that field; each
     * id ends with getRemoteViews followed by onBindRemoteViewEvent.
     */
    private fun updateWidgets(context: Context, appWidgetIds: IntArray) {
        val isNetError = AppWidgetHelper.isNetworkDisConnected(context)
        val inComingContent: String? = intent?.getStringExtra(WIDGET_REPLY_DATA)
        val from = intent?.getStringExtra("from")
        val action = intent?.action
        // A missing "from" extra marks a platform broadcast, so these ids are registered with
        // AppWidgetHelper.
        if (from == null) {
            AppWidgetHelper.addAppWidgetIds(appWidgetIds)
        }
        // A system update is the platform update action with no "from" extra; app-sent updates
        // carry one.
        val systemUpdate =
            action == AppWidgetManager.ACTION_APPWIDGET_UPDATE && from == null;//系统更新
        val isManualRefreshAction =
            from == "manual" && intent?.getBooleanExtra(IS_REFRESH_ACTION, false) == true;
        //标记是否是来自网络下的接口
        val isFromNet: Boolean =
            intent?.getStringExtra("sub_type") == "net_req";

        TLog.i(
            TAG,
            "${getWidgetInternalType()} ${javaClass.simpleName} intent: ${intent?.action}  from:$from systemUpdate:$systemUpdate  appWidgetIds:${
                Arrays.toString(
                    appWidgetIds
                )
            } isManualRefreshAction:$isManualRefreshAction  inComingContent len: ${
                inComingContent?.length ?: 0
            } isFromNet:$isFromNet");
        if (systemUpdate) {//如果强制使用cache数据，则把AlarmManager 也启动起来，让后台自动获取数据
            WidgetAlarmMgr.startRegisterJob(context)
        }
        // Each id is handled in turn, and widgetReply is overwritten on every pass.
        appWidgetIds.forEach {
            var data = inComingContent;
            if (systemUpdate) {
                //可能会通知多次系统更新事件，需要忽略掉。
                val skipTooFrequentSystemEvent = WidgetConfigMgr.optBool("skip_redundant_sys_event", true)
                val lastTime = lastUpdateTimes.get(it, 0L);
                // Example: a second system event 4000 ms after the last one for the same id is
                // under TEN_SEC and is dropped when the config flag is on, which it is by default.
                if (skipTooFrequentSystemEvent && abs(System.currentTimeMillis() - lastTime) < TEN_SEC) {
                    TLog.e(
                        TAG,
                        "${getWidgetInternalType()} too frequent system event, skip update. last update time ${
                            DateFormatter.timeOnly(lastTime)
                        }"
                    );
                    // forEach is inline, so this return leaves updateWidgets itself, and the ids
                    // after this one are not processed in this call.
                    return;
                }
                // On system updates the subclass always gets to replace the incoming content, even
                // when some was sent.
                data = fallbackDefaultContent(inComingContent, it, from)
                val lastSuccessReqTime = WidgetAlarmMgr.getLastSucReqTime(getWidgetInternalType(), it)
                // If no request has ever succeeded, the stored time is likely 0 and the cache
                // counts as stale, so a new request is made.
                val cacheFallLongAgo = abs(System.currentTimeMillis() - lastSuccessReqTime) > ONE_MINUTE;
                TLog.w(
                    TAG,
                    "${getWidgetTypeStr()} ${this::class.java.simpleName} system update event, cache stale:$cacheFallLongAgo fixContent len:${data?.length}"
                );
                if (cacheFallLongAgo || data.isNullOrEmpty()) {
                    onSystemUpdateReq(it)//如果系统触发更新，则通知子类重新请求数据
                }
                lastUpdateTimes.put(it, System.currentTimeMillis())
            }
            // True when data is null or blank, giving the subclass a second chance to supply
            // content.
            if (data?.isNullOrBlank() != false) {
                data = fallbackDefaultContent(data, it, from);
            }
            //确定是否显示为加载状态
            val showIsLoadingState =
                !(!data.isNullOrEmpty() || (!isManualRefreshAction && !systemUpdate) || PageUtil.isPageAction(
                    from ?: ""
                )); //只有业务逻辑状态是请求状态 才需要显示为请求状态
            //尝试反序列化ReplyType
            try {
                // If deserializing throws, widgetReply keeps the value it held before, which may
                // come from an earlier id.
                widgetReply = deserializeReply(data);
            } catch (e: Throwable) {
                TLog.e(TAG, getWidgetTypeStr(), e);
                e.printStackTrace();
            }

            //判断当前是否是没有登陆的，还是没有网络的，根据不同类型，显示不同的界面
            val noAuth: Boolean =
                if (widgetReply == null) AuthUtil.getSnsInfo().isNullOrEmpty() else false;
            // The offline layout is chosen only when the network is down and there is also no
            // reply to show.
            val noConnection: Boolean = isNetError && widgetReply == null;
            TLog.i(
                TAG,
                "${getWidgetInternalType()} onUpdate  isNetError:${noConnection} noConnection:${isNetError} " +
                        "noAuth:$noAuth showLoadingStatus:$showIsLoadingState widgetReply null:${widgetReply == null}"
            )

            // Full content is logged only when the user environment is 0.
            if (UserMgr.getInstance().env == 0) {
                TLog.d(
                    TAG,
                    "${getWidgetTypeStr()} ${appWidgetIds.contentToString()} cur:$it manual refresh $isManualRefreshAction " +
                            "debug fixContent: ${data}"
                );
            }
            //显示加载中界面时，启动定时任务以便稍后刷新数据
            if (showIsLoadingState) {
                WidgetAlarmMgr.startRegisterJob(context)
            }

            // The RemoteViews are built first and then passed with the computed flags to the
            // subclass, which pushes them to the widget.
            onBindRemoteViewEvent(
                noAuth,
                showIsLoadingState,
                getRemoteViews(
                    context,
                    noAuth,
                    it,
                    widgetReply,
                    showIsLoadingState,
                    from
                ), context, it, noConnection, from
            )
        }
    }

    /**
     * 尝试使用Lua执行onUpdate逻辑
     * @return true表示Lua执行成功，false需要fallback到原生代码
     */
    private fun tryOnUpdateWithLua(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray): Boolean {
        // Returns false when no script is found, so onUpdate falls back to the native path.
        val luaContent = LuaScriptRunner.loadScript(context, "widget/base_app_widget_update.lua")
            ?: return false

        // Arguments reach the Lua onUpdate in this order: provider, context, manager, ids, intent
        // and the last-update map; the script can call setWidgetReplyFromLua on the provider.
        val self = CoerceJavaToLua.coerce(this)
        val luaContext = CoerceJavaToLua.coerce(context)
        val luaAppWidgetManager = CoerceJavaToLua.coerce(appWidgetManager)
        val luaAppWidgetIds = CoerceJavaToLua.coerce(appWidgetIds)
        // A null intent is passed as Lua nil.
        val luaIntent = intent?.let { CoerceJavaToLua.coerce(it) } ?: LuaValue.NIL
        val luaLastUpdateTimes = CoerceJavaToLua.coerce(lastUpdateTimes)

        val args = LuaValue.varargsOf(arrayOf(
            self,
            luaContext,
            luaAppWidgetManager,
            luaAppWidgetIds,
            luaIntent,
            luaLastUpdateTimes
        ))

        val result = LuaScriptRunner.callFunction(
            scriptContent = luaContent,
            functionName = "onUpdate",
            logTag = "getRemoteViews_base",
            args = args,
            scriptName = "widget/base_app_widget_update.lua",
            resultMapper = { it.arg1().toboolean() }
        )

        // A null result counts as failure, and the caller runs the native update.
        if (result == null) {
            return false
        }

        // Success depends on the truthiness of the script's first return value.
        val success = result.arg1().toboolean()
        TLog.d(TAG, "${getWidgetTypeStr()} Lua onUpdate executed, result: $success")
        return success
    }

    /**
     * 供Lua Patch调用，设置widgetReply
     */
    fun setWidgetReplyFromLua(reply: Any?) {
        // ReplyType is erased, so this cast only checks for BaseWidgetReply; any other object, or
        // null, sets widgetReply to null.
        @Suppress("UNCHECKED_CAST")
        widgetReply = reply as? ReplyType
    }

    //读取该类型下缓存的数据
    abstract fun getCacheRsp(appWidgetId:Int):String?

    //反序列化数据，需要时子类自己实现
    abstract fun deserializeReply(content: String?):ReplyType?

    abstract fun onBindRemoteViewEvent(noAuth: Boolean,
                                       isLoadingState:Boolean,
                                       mRemoteViews: RemoteViews,
                                       context: Context,
                                       appWidgetId: Int,
                                       isNetError:Boolean,
                                       from: String?)

    //数据为空时提供兜底内容
    abstract fun fallbackDefaultContent(inComingContent: String?, curWidgetId: Int, from: String?):String?

    abstract fun onSystemUpdateReq(curWidgetId: Int)

    /**
     * Removes the deleted ids from the list AppWidgetHelper keeps, so later checks no longer count
     * them.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        AppWidgetHelper.removeAppWidgetIds(appWidgetIds);
    }

    /**
     * Runs when the last widget of this provider is removed. It reports the removal with the game
     * and widget install versions, clears this type's install info and state, and cancels alarm
     * work only if no widget of any type remains.
     */
    override fun onDisabled(context: Context) {
        try {
            TLog.i(TAG, "${getWidgetTypeStr()} onDisabled ${getWidgetTypeStr()}");
            UserMgr.getInstance().widgetType = AppWidgetHelper.getInstalledWidgetTypes(context)
            val version = GameVersionProvider.gameVersion()//游戏本地版本;
            val widgetInfo = mapOf(
                "gameInstallVersion" to version,
                "widgetInstallVersion" to WidgetInstallHelper.installVersion(getWidgetInternalType())
            )
            val longStr = Gson().toJson(widgetInfo)

            val params = HashMap<String, String>()
            params["name"] = "widget_delete"
            params["type"] = getWidgetTypeStr()
            params["code"] = AppWidgetHelper.getInstalledWidgetTypes(context).toString()
            params["extra"] = WidgetStateStore.extraOf(getWidgetInternalType())
            params["long_str"] = longStr
            if (WidgetConfigMgr.enableSmartWidget()) {
                params["size"] = ACCompanyWidgetReqService.getCurrentWidgetType().name;
            }
            ReportUtil.reportEvent("ei", params)

            WidgetInstallHelper.clearInstallInfo(getWidgetInternalType())
            WidgetStateStore.reset(getWidgetInternalType(), "")

            // Alarm work stays scheduled while any other widget is still added, or when config
            // keeps it on delete.
            if (AppWidgetHelper.hasAddedWidget(context) || WidgetConfigMgr.optBool("keep_alarm_on_delete", false)) {
                TLog.i(
                    TAG,
                    "${getWidgetInternalType()} install widget type:${UserMgr.getInstance().widgetType}"
                );
                return;
            }
            WidgetAlarmMgr.cancelAllWork(context);
            TLog.i(TAG, "${getWidgetInternalType()} all widgets were removed, will clear alarm");
        } catch (e: Throwable) {
            TLog.e(TAG, getWidgetTypeStr(), e);
            CrashLogger.reportException(TAG + "_onDisabled", e);
        }
    }

    /**
     * Runs when the first widget of this provider is added; it always refreshes the installed
     * types and tries to start the alarm job, but only reports an add event if an install request
     * was recorded.
     */
    override fun onEnabled(context: Context) {

        try {
            val type = getWidgetTypeStr()
            UserMgr.getInstance().widgetType = AppWidgetHelper.getInstalledWidgetTypes(context)
            //尽量保证开启定时任务
            WidgetAlarmMgr.startRegisterJob(context)
            //统计添加事件
            if(WidgetInstallHelper.hasInstallRequest(getWidgetInternalType())){
                val info = WidgetInstallHelper.getInstallInfo(getWidgetType())
                val version = GameVersionProvider.gameVersion()
                val params = HashMap<String, String>()
                params["name"] = "widget_add"
                params["type"] = type
                params["duration"] = "1800000"
                // Reported as "true" only when install info exists and has a positive request
                // timestamp.
                params["extra"] = (info != null && info.reqInstallTs > 0L).toString()
                params["long_str"] = version
                params["scence"] = info?.scene.toString()
                ReportUtil.reportEvent("ei", params);
                TLog.i(
                    TAG,
                    "${getWidgetInternalType()} onEnabled installScene:${info?.scene} "
                );

            }
        } catch (e: Throwable) {
            TLog.e(TAG, "", e);
            CrashLogger.reportException(TAG + "_onEnabled", e);
        }
    }

    /**
     * The intent and context fields are set before dispatch because the callbacks that
     * super.onReceive calls read them.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        this.intent = intent
        this.context = context
        try {
            // Any throw from the dispatched callbacks is reported as an "onreceiver_error" event
            // instead of leaving onReceive.
            super.onReceive(context, intent)
        } catch (e: Throwable) {
            e.printStackTrace();
            CrashLogger.reportException("BaseAppWidget", e);
            val params = HashMap<String, String>()
            params["name"] = "onreceiver_error"
            params["extra"] = e.message.toString()
            ReportUtil.reportEvent("ei", params)
        }

    }

    /**
     * The Lua path runs only when its patch config is enabled, and the native updateWidgets runs
     * when Lua is disabled or reports failure.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        try {
            //尝试使用Lua实现
            if (WidgetPatchConfig.enableBaseAppWidgetLua()) {
                val luaSuccess = tryOnUpdateWithLua(context, appWidgetManager, appWidgetIds)
                if (!luaSuccess) {
                    TLog.w(TAG, "${getWidgetTypeStr()} Lua onUpdate failed, fallback to native")
                    updateWidgets(context, appWidgetIds)
                }
            } else {
                updateWidgets(context, appWidgetIds)
            }
        } catch (e: Throwable) {
            e.printStackTrace();
            CrashLogger.reportException("BaseAppWidget_onUpdate", e);
        } finally {
            // Runs even after an exception, using the widgetReply left by the last id handled,
            // which may be null.
            if(WidgetConfigMgr.delaySaveWidgetConfig()) {//推迟保存widget配置到onUpdate的最后
                AlarmIntervalProvider.updateAlarmInterval(context, widgetReply);
            }
        }

    }

}
