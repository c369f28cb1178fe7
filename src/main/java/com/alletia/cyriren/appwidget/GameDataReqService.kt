/*
 * Decides, for one app widget, whether to show the cached server reply or fetch fresh data, and
 * delivers the result to the widget provider as an update broadcast. Every refresh entry point
 * ends in refreshDataSync, which blocks on a one-count latch while requestIfNeeded runs the
 * install, login, cache-age, frequency, network and in-flight checks in that order. Early exits
 * count the latch down themselves, most after sending the cached reply through
 * sendUpdateWidgetEvent; only the network path hands the latch to the subclass's doRequest, which
 * must release it, for instance through notifyUI. sendUpdateWidgetEvent then picks the provider
 * class and target widget ids by widget type.
 */
package com.alletia.cyriren.appwidget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.text.TextUtils
import android.text.format.DateUtils

import androidx.core.app.JobIntentService

import com.alletia.common.log.TLog
import com.alletia.flutter.utils.AuthUtil
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.cyriren.appwidget.base.WidgetConfigMgr
import com.alletia.cyriren.appwidget.battle.CyrirenBattleWidget
import com.alletia.cyriren.appwidget.commercial.CommercialWidget
import com.alletia.cyriren.appwidget.pk.CyrirenPopularVSWidget
import com.alletia.cyriren.appwidget.util.WidgetInstallHelper
import com.alletia.cyriren.utils.AbiUtil
import com.alletia.cyriren.utils.DeviceUtils

import crash.CrashLogger

import java.util.Arrays
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.abs

/**
 * Base for per-widget-type data requests; subclasses supply the request itself, the type, the
 * in-flight flag, the cache and the install check, while this class owns the decision of when a
 * network call is allowed.
 */
abstract class GameDataReqService {
    /**
     * Bundle of the most recent refresh call, overwritten on every entry point; reading it before
     * any refresh has run throws, since it is lateinit.
     */
    protected lateinit var extra: Bundle

    /**
     * Empty marker type; requestIfNeeded always passes null for it to doRequest.
     */
    interface ReqCallback{}

    fun refreshDataAsync(context: Context, widgetId: Int, from:String, extra: Bundle) {
        TLog.d(TAG, "${getWidgetInternalType()} widgetId:$widgetId refreshDataAsync from: $from ...")
        // Returns at once; the whole check-and-request sequence, including the latch wait, runs on
        // a fresh single-thread executor, and any throwable is only printed.
        Executors.newSingleThreadExecutor().submit {
            try {
                this.extra = extra
                refreshDataSync(context, widgetId, from, extra)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Same as refreshDataAsync but holds a partial wake lock so the CPU stays awake while the
     * worker runs.
     */
    fun refreshDataAsyncWithWakeLock(context: Context, widgetId: Int, from:String, extra: Bundle) {
        // Timeout in seconds from remote config, default 3; the lock is acquired with this
        // timeout, so it lapses by itself even if neither release below is reached.
        val timeout = WidgetConfigMgr.optInt("wake_lock_timeout_in_secs", 3)
        TLog.d(TAG, "${getWidgetInternalType()} refreshDataAsyncWithWakeLock from: $from ...")
        this.extra = extra
        Executors.newSingleThreadExecutor().submit {
            try {
                val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                val wakelock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "Cyriren::Widget"
                )
                // Seconds are converted to milliseconds; with the default 3 the lock lasts at most
                // 3000 ms.
                wakelock.acquire(timeout*1000L)
                try {
                    refreshDataSync(
                        context, widgetId, from, extra
                    )
                } catch (e: Throwable) {
                    // On failure the lock is released here and the task returns, so the release
                    // after the try block only runs on success.
                    e.printStackTrace()
                    try {
                        wakelock.release()
                    } catch (e: Throwable) {
                        e.printStackTrace()
                    }
                    return@submit
                }
                try {
                    wakelock.release()
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Blocking variant; the calling thread waits until the latch reaches zero, so it must not be
     * the main thread when doRequest reports back through notifyUI, which counts down from a
     * main-looper post.
     */
    fun refreshDataSync(context: Context, widgetId: Int, from:String, extra: Bundle) {
        try{
            this.extra = extra
            // Native setup must run before any request code.
            AbiUtil.ensureInit()
            // Count of one: exactly one countDown, from whichever branch of requestIfNeeded or
            // doRequest finishes, releases the wait.
            val countDownLatch = CountDownLatch(1)
            requestIfNeeded(context, countDownLatch, widgetId, from, extra)
            countDownLatch.await()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    private fun requestIfNeeded(
        context: Context,
        countDownLatch: CountDownLatch,
        widgetId: Int,
        reqFrom: String,
        extra: Bundle
    ) {
        // Stays 0 if an exception hits before it is read, which makes any age check see it as very
        // old.
        var lastSucReqTime: Long = 0 //上次请求成功的时间
        var cachedRsp = "" //缓存的上次服务端返回的数据
        // Assigned first inside the try; the outer catch calls getWidgetInternalType() again
        // rather than reading this variable.
        lateinit var widgetInternalType: WidgetInternalType
        try {
            widgetInternalType = getWidgetInternalType()
            // Nothing is sent when no widget of this type is placed; the latch is still released
            // so the caller does not hang.
            if (!hasWidgetAdded(context)) {
                TLog.w(TAG, "$widgetInternalType widget was not install, return")
                countDownLatch.countDown()
                return
            }
            val sns = AuthUtil.getSnsInfo()
            // Without login info, a null reply is broadcast so the widget can show its logged-out
            // state instead of stale data.
            if(TextUtils.isEmpty(sns)) {
                countDownLatch.countDown()
                sendUpdateWidgetEvent(context,null,widgetInternalType, widgetId, reqFrom, false,extra)
                return
            }
            lastSucReqTime = WidgetAlarmMgr.getLastSucReqTime(widgetInternalType, widgetId)
            cachedRsp = getCacheRsp(widgetId)
            try {
                // Cache counts as fresh when the last success is within 60 s either way; abs means
                // a timestamp up to 60 s in the future also passes. Example: success 30 s ago
                // gives 30000 < 60000, valid; a never-set time of 0 is decades away, invalid.
                val cacheValid = abs(lastSucReqTime - System.currentTimeMillis())< 60*1000
                TLog.d(
                    TAG,
                    "$widgetInternalType lastSucReqUtc:${DateFormatter.format(lastSucReqTime)} " +
                            "now:${DateFormatter.format(System.currentTimeMillis())} cacheValid:$cacheValid"
                )
                //带缓存的系统刷新直接命中缓存回显
                if (cachedRsp.isNotEmpty() && reqFrom == "update_widget_data" && cacheValid) {
                    TLog.d(TAG, "system update req ($widgetInternalType) and cache valid, will return cache")
                    sendUpdateWidgetEvent(context, cachedRsp, widgetInternalType, widgetId, reqFrom, false, extra)
                    countDownLatch.countDown()
                    return
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                TLog.e(TAG, "", e)
            }
            //频率自检，命中缓存
            if (!frequencyCheckPass(lastSucReqTime, reqFrom, cachedRsp, widgetId)) {
                TLog.d(TAG, "$widgetInternalType frequency check failed, return lastSucReqUtc:${DateUtils.formatDateTime(context,lastSucReqTime,17)}")
                sendUpdateWidgetEvent(context, cachedRsp, widgetInternalType, widgetId, reqFrom, false, extra)
                countDownLatch.countDown()
                return
            }
            //通过缓存，重新请求
            //判断网络，无网络直接回显
            if (AppWidgetHelper.isNetworkDisConnected(context)) {
                TLog.i(TAG, "$widgetInternalType no network, return cache, widgetId:$widgetId cachedRsp:${cachedRsp.length}")
                sendUpdateWidgetEvent(context, cachedRsp, widgetInternalType, widgetId, reqFrom, false, extra)
                countDownLatch.countDown()
                return
            } else {//触发网络请求
                //1.检查当前网络请求的状态
                val requestStatus = getRequestStatus(widgetId)
                // Per-widget in-flight flag: the first caller flips it from false to true and
                // proceeds; a concurrent caller fails the swap and exits. Nothing in this class
                // sets it back to false.
                if(!requestStatus.compareAndSet(false, true)){
                    TLog.i(TAG,  "$widgetInternalType start request reqFrom:$reqFrom. canceled: 'This call is cancelled because there is a request (${reqId.get()}) in progress'.")
                    countDownLatch.countDown()
                    return
                }
                //2.触发后台请求
                reqId.addAndGet(1)
                TLog.i(TAG,  "$widgetInternalType start request reqFrom:$reqFrom reqId:${reqId.get()} page:${extra.getInt("page_index")} <$widgetInternalType: $widgetId> mIsRequesting:${requestStatus.get()}...")
                // The latch is not counted down on this path; doRequest owns releasing it.
                doRequest(context, countDownLatch, reqFrom, widgetId, null, widgetInternalType)
                return
            }
        } catch (e: Throwable) {
            TLog.e(TAG,"${getWidgetInternalType()}  request error", e)
        }
        // Reached only after an exception in the block above, so the waiting caller is still
        // released.
        countDownLatch.countDown()
    }

    /**
     * 初始化请求
     * @param context
     * @param countDownLatch
     * @param reqFrom
     * @param widgetId
     * @param callback
     */
    abstract fun doRequest(
        context: Context,
        countDownLatch: CountDownLatch,
        reqFrom: String,
        widgetId:Int,
        callback: ReqCallback?,
        widgetType: WidgetInternalType
    ): Unit

    abstract fun getWidgetInternalType(): WidgetInternalType

    /**
     * Must return the same instance for a given widgetId across calls, or the compareAndSet guard
     * in requestIfNeeded cannot block duplicate requests.
     */
    abstract fun getRequestStatus(widgetId: Int): AtomicBoolean
    abstract fun getCacheRsp(widgetId: Int): String
    abstract fun getRequestMd5(widgetId: Int): String
    abstract fun hasWidgetAdded(context: Context): Boolean

    //频率控制，闹钟触发且距上次成功请求不足配置间隔时命中缓存
    open fun frequencyCheckPass(
        lastSucReqUtc: Long,
        reqFrom: String,
        cachedRsp: String,
        widgetId: Int
    ): Boolean {
        try {
            val alarmNetReqInterval = getAlarmNetReqInterval()
            val overEff = alarmNetReqInterval > 0
            val reqOften =
                abs(lastSucReqUtc - System.currentTimeMillis()) <alarmNetReqInterval
            if (overEff && reqFrom == "alarm" && cachedRsp.isNotEmpty() && reqOften) {
                TLog.i(TAG,  " ${getWidgetInternalType()}<$widgetId> req too freq($alarmNetReqInterval), will return cache")
                return false
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e(TAG, "", e)
        }
        return true
    }

    //获取频率配置
    //可被子类复写，自定义频率阈值
    open fun getAlarmNetReqInterval(): Int {
        // Key is built from the enum name, e.g. TYPE_PK gives "TYPE_PK_req_interval_ms"; the
        // default -1 turns throttling off.
        return WidgetConfigMgr.optInt("${this.getWidgetInternalType().name}_req_interval_ms",-1)
    }

    /**
     * Common request fields shared by subclasses; the standby bucket is sent as a string while
     * size and install version keep their own types.
     */
    open fun getReqBody(context: Context, widgetId:Int): Map<String, Any> {
        val md5 = getRequestMd5(widgetId)
        val size = AppWidgetHelper.getWidgetTypeEnum(context, widgetId)
        val standby = DeviceUtils.getStandbyBucket(context)
        val widgetInstallVersion = WidgetInstallHelper.getWidgetInstallVersion(getWidgetInternalType())
        val body: MutableMap<String, Any> = mutableMapOf(
            "standby" to standby.toString(),
            "size" to size,
            "widgetInstallVersion" to widgetInstallVersion
        )
        // Combined-widget key is added only when remote config enables it.
        if(WidgetConfigMgr.combineWidget()) {
            body[COMBINE_WIDGET_REQ_KEY] = COMBINE_WIDGET_FRIEND_BATTLE
        }
        TLog.d(TAG,"${getWidgetInternalType()} request md5:$md5 widgetSize:$size widgetInstallVersion:$widgetInstallVersion")
        // The cached reply's md5 is sent only when this config check passes; otherwise the body
        // has no md5 key.
        if(MockDataConfig.isMd5Enabled()){
            body["md5"] = md5
        }
        return body
    }

    companion object {
        private val reqId: AtomicInteger = AtomicInteger(0)

        const val COMBINE_WIDGET_REQ_KEY = "combineWidgets"
        const val SMART_WIDGET_REQ_TYPE_KEY = "accompanyWidgetStat"

        const val COMBINE_WIDGET_FRIEND_BATTLE = "2,16"
        const val TAG = "GameDataReqService"
        const val CACHE_KEY_RSP: String = "key_rsp_"
        const val CACHE_KEY_RSP_MD5: String = "key_rsp_md5_"

        val mReqId: AtomicInteger
            get() = reqId

        const val NET_ERR: Int = -104
        const val TICKET_ERROR: Int = 103


        /**
         * Hands the intent to NetReqJobService through JobIntentService; the fixed job id 10001
         * must stay the same for every enqueue to that service.
         */
        fun doRequestData(context: Context, intent: Intent) {
            TLog.d(
                TAG,
                "doRequestData, from:${intent.getStringExtra("from")} enqueueWork..."
            )
            JobIntentService.enqueueWork(
                context,
                NetReqJobService::class.java,
                10001,
                intent
            )
        }

        /**
         * For subclasses to report a finished request: releases the latch, then broadcasts the
         * reply on the main thread.
         */
        fun notifyUI(
            syncLatch: CountDownLatch,
            context: Context,
            replyData: String?,
            widgetType: WidgetInternalType,
            widgetId: Int,
            from: String = "",
            extra: Bundle
        ) {
            //放入前台线程
            Handler(Looper.getMainLooper()).post {
                // Counted down before the broadcast, so the waiting refresh thread is released
                // even if sendUpdateWidgetEvent fails; the logged count is then 0.
                syncLatch.countDown()
                TLog.d(TAG, "$widgetType final latch countDown(${syncLatch.count}) <$widgetType:$widgetId>")
                // Copied so adding sub_type does not change the caller's Bundle.
                val bundle = Bundle(extra)
                bundle.putString("sub_type", "net_req")
                sendUpdateWidgetEvent(
                    context,
                    replyData,
                    widgetType,
                    widgetId,
                    from,
                    false,
                    bundle
                )
            }
        }

        /**
         * Routes a reply to the right provider class and widget ids by type; types not listed get
         * no broadcast, and any throwable is printed and reported to the crash logger.
         */
        fun sendUpdateWidgetEvent(
            context: Context, replyData: String?, widgetType: WidgetInternalType, widgetId: Int,
            from: String = "", smartRefreshAction: Boolean = false, extra: Bundle
        ) {
            try {
                TLog.d(
                    TAG,
                    "$widgetType sendUpdateWidgetEvent from:$from widgetId:$widgetId " +
                            "refreshAction:$smartRefreshAction  pageIndex: ${extra.getInt("page_index")} " +
                            "WIDGET_REPLY_DATA: ${replyData?.length}"
                )
                when (widgetType) {
                    WidgetInternalType.TYPE_FRIEND_2x2 -> {
                        val widgetInfo = AppWidgetHelper.getWidgetClassById(context, widgetId)
                        val ids = AppWidgetHelper.getSiblingIds(context,widgetId)
                        TLog.d(
                            TAG,
                            "sendUpdateWidgetEvent widgetType ids:${
                                Arrays.toString(
                                    ids
                                )
                            }  widgetInfo:$widgetInfo"
                        )
                        // When the provider class for this id cannot be found, nothing is sent.
                        if (widgetInfo != null) {
                            sendBroadcastToWidget(
                                context,
                                replyData,
                                widgetInfo,
                                from,
                                ids,
                                smartRefreshAction,
                                extra
                            )
                        }

                    }

                    WidgetInternalType.TYPE_BATTLE_RECORD -> {
                        val clazz = AppWidgetHelper.getWidgetClassById(
                            context,
                            widgetId
                        )
                        TLog.d(
                            TAG,
                            "sendUpdateWidgetEvent TYPE_BATTLE_RECORD widgetId:$widgetId from:$from clazz:$clazz"
                        )
                        // Large-widget instances are all updated together: every id of that
                        // provider receives the battle-record reply, not only the siblings of
                        // widgetId.
                        if (clazz == CyrirenAppLargeWidget::class.java) {
                            val combineWidgetIds = AppWidgetManager.getInstance(context)
                                .getAppWidgetIds(ComponentName(context, clazz))
                            TLog.d(
                                TAG,
                                "sendUpdateWidgetEvent combine app widget ids:${
                                    Arrays.toString(combineWidgetIds)
                                }"
                            )
                            sendBroadcastToWidget(
                                context, replyData, CyrirenAppLargeWidget::class.java, from,
                                combineWidgetIds, smartRefreshAction, extra
                            )
                        } else {
                            val ids = AppWidgetHelper.getSiblingIds(
                                context,
                                widgetId
                            )
                            sendBroadcastToWidget(
                                context,
                                replyData,
                                CyrirenBattleWidget::class.java,
                                from,
                                ids,
                                smartRefreshAction,
                                extra
                            )
                        }
                    }

                    WidgetInternalType.TYPE_PK -> {
                        // A non-positive id is only logged; the broadcast still goes out with that
                        // single id.
                        if (widgetId <= 0) {
                            TLog.e(
                                TAG, "PK widgetAppId($widgetId) should not be less then 0"
                            )
                        }
                        val appWidgetIds = intArrayOf(widgetId)
                        sendBroadcastToWidget(
                            context, replyData, CyrirenPopularVSWidget::class.java, from,
                            appWidgetIds, smartRefreshAction, extra
                        )
                    }

                    // These three friend variants all render through the large-widget provider.
                    WidgetInternalType.TYPE_FRIEND_LEISURE,
                    WidgetInternalType.TYPE_FRIEND_WOW,
                    WidgetInternalType.TYPE_FRIEND_4x2 -> {
                        val ids = AppWidgetHelper.getSiblingIds(
                            context,
                            widgetId
                        )
                        sendBroadcastToWidget(
                            context,
                            replyData,
                            CyrirenAppLargeWidget::class.java,
                            from,
                            ids,
                            smartRefreshAction,
                            extra
                        )
                    }

                    WidgetInternalType.TYPE_COMMERCIAL -> {
                        val ids = AppWidgetHelper.getSiblingIds(
                            context,
                            widgetId
                        )
                        sendBroadcastToWidget(
                            context,
                            replyData,
                            CommercialWidget::class.java,
                            from,
                            ids,
                            smartRefreshAction,
                            extra
                        )
                    }

                    else -> {}
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                CrashLogger.reportException(TAG, e)
            }
        }

        private fun sendBroadcastToWidget(
            context: Context,
            replyData: String?,
            clazz: Class<*>?,
            from: String,
            ids: IntArray,
            smartRefreshAction: Boolean,
            extra: Bundle?
        ) {
            // Explicit intent to the given provider class, with the standard app-widget update
            // action so its onReceive handles it as an update.
            val updateIntent = Intent(
                context,
                clazz
            )
            updateIntent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            updateIntent.putExtra("reply_data", replyData)
            updateIntent.putExtra("from", from)
            updateIntent.putExtra("is_refresh_action", smartRefreshAction)
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            if (extra != null) {
                // Merged last, so any key in extra named like an earlier one (for example "from")
                // replaces the value set above.
                updateIntent.putExtras(extra)
            }
            context.sendBroadcast(updateIntent)
        }


    }
}
