/*
 * Base handler for a widget data request's result. onResult clears the shared in-flight flag and
 * serializes the reply to JSON. It can swap in mock data and decides, by comparing md5 values,
 * whether to store the reply or show the cached one. On every path it passes content to
 * GameDataReqService.notifyUI together with the shared latch, then may send performance and error
 * reports built from the request params. Subclasses supply storage for raw content and parsed
 * replies, cache lookup, and mock data.
 */
package com.alletia.cyriren.appwidget.base

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import com.google.gson.Gson
import com.alletia.common.log.TLog
import com.alletia.flutter.utils.AuthUtil
import com.alletia.cyriren.appwidget.GameDataReqService
import com.alletia.cyriren.appwidget.MockDataConfig
import com.alletia.cyriren.appwidget.WidgetAlarmMgr
import com.alletia.cyriren.appwidget.WidgetCommonType
import com.alletia.cyriren.utils.CommonParams
import com.alletia.cyriren.utils.DeviceUtils
import com.alletia.cyriren.utils.UserMgr
import com.alletia.cyriren.utils.net.INetCallback
import com.alletia.cyriren.utils.report.ReportUtil
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * syncLatch and requestStatus are shared with the code that started the request. localRspMd5 is
 * the md5 of the reply already stored and decides whether a success is saved.
 */
abstract class BaseWidgetINetCallback<T : BaseWidgetReply>(
    protected val context: Context,
    private val syncLatch: CountDownLatch,
    private val reqFrom: String,
    callback: GameDataReqService.ReqCallback?,
    private val widgetType: WidgetCommonType.WidgetInternalType,
    private val widgetId: Int = -1,
    private val localRspMd5: String,
    private val requestStatus: AtomicBoolean,
    private val reqId: AtomicInteger,
    private val extra: Bundle,
    private var params: MutableMap<String, Any?>? = null,
) : INetCallback<T> {
    companion object {
        private const val TAG = "BaseWidgetINetCallback"
        var mockStatus = 0
    }

    /**
     * Set at construction, so the reported duration runs from callback creation to result.
     */
    private val startTime = System.currentTimeMillis()

    init {
        // Default request params are built only when the caller passed none. They serve only as
        // the reports' "extra" field.
        if (params == null) {
            val standby = DeviceUtils.getStandbyBucket(context)
            params = mutableMapOf()
            params!!.putAll(CommonParams.getParams(context))
            params!!.putAll(DeviceUtils.getDeviceState(context))
            params!!["standby"] = standby
        }
    }

    abstract fun saveCache(widgetId: Int, content: String)
    abstract fun getCachedReply(widgetType: WidgetCommonType.WidgetInternalType, widgetId: Int): String?
    abstract fun saveReply(widgetId: Int, reply: BaseWidgetReply?)
    abstract fun getMockData(): String?

    override fun onResult(code: Int, msg: String, data: T?) {
        // Clearing the flag from true to false lets another request start. Whether this call
        // cleared it is only logged.
        val newRequestStatus = requestStatus.compareAndSet(true, false)
        TLog.w(
            TAG, "$widgetType reqId: ${reqId.get()} page:${extra.getInt("page_index")} "
                    + "newRequestStatus:$newRequestStatus, requesting:${requestStatus} "
                    + "data:$data code:$code msg:$msg"
        )
        var content: String? = null
        if (data != null) {
            content = Gson().toJson(data)
        }

        var toUI = content
        var replyData = data
        if (isMockEnabled()) {
            Toast.makeText(context, "组件使用mock 假数据测试", Toast.LENGTH_LONG).show()
            content = getMockData()
            toUI = content
            // Finds T at runtime for Gson. A subclass such as Foo : BaseWidgetINetCallback<R>
            // implements no interface directly, so R comes from its generic superclass. Otherwise
            // the first interface's first type argument is used.
            val interfaces: Array<out Type?>? = this::class.java.genericInterfaces
            try {
                val type = if (interfaces!!.size == 0) {
                    (this::class.java.genericSuperclass as ParameterizedType).actualTypeArguments[0]
                } else {
                    (interfaces[0] as ParameterizedType).actualTypeArguments[0]
                }
                replyData = Gson().fromJson(content, type) as T
                TLog.d(TAG, "type:$type fakeDataLen:${content?.length} reply:$replyData")
            } catch (t: Throwable) {
                t.printStackTrace()
                TLog.e(TAG, "fakeData", t)
            }
        }

        TLog.d(TAG, "$widgetType reqId:${reqId.get()} content:${content?.length}")
        // For codes -103 and 103, game auth info and both cached forms are cleared. Since the code
        // is non-zero, the else branch below still notifies the UI with whatever getCachedReply
        // now returns.
        if (code == -103 || code == 103) {
            AuthUtil.clearGameInfo()
            saveCache(widgetId, "")
            try {
                saveReply(widgetId, null)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
        if (code == 0) {
            // A reply counts as changed if it exists and nothing is stored locally, or if its md5
            // is non-empty and differs. For example, local "abc" with reply md5 "abc" or "" is
            // unchanged.
            if (MockDataConfig.isEnabled()) {
                val reqReplyChanged =
                    if (replyData != null && localRspMd5.isEmpty()) {
                        true
                    } else {
                        replyData?.md5?.isNotEmpty() == true &&
                                replyData!!.md5 != localRspMd5
                    }
                val exists = !this.getCachedReply(widgetType, widgetId).isNullOrEmpty()
                if (reqReplyChanged) {
                    try {
                        saveCache(widgetId, content ?: "")
                        saveReply(widgetId, replyData)
                    } catch (t: Throwable) {
                        TLog.e(TAG, "", t)
                        t.printStackTrace()
                    }
                } else {
                    // Unchanged replies show the cached reply for this widget rather than
                    // the freshly serialized content; in mock mode the mock content is kept
                    // instead.
                    if (!isMockEnabled()) {
                        toUI = this.getCachedReply(widgetType, widgetId)
                    }
                }
            } else {// 不做 md5 判断时直接缓存
                // Without the md5 check, only the raw content is saved; saveReply is not called.
                saveCache(widgetId, content ?: "")
            }
            // 不论请求内容数据是否变更, 都记录成功时间
            WidgetAlarmMgr.saveLastSucReqTime(widgetType, widgetId, System.currentTimeMillis())
            // Notifying on success here and on failure below keeps the latch released whatever the
            // code.
            GameDataReqService.notifyUI(
                syncLatch, context, toUI, widgetType, widgetId, reqFrom, extra
            )
        } else {
            // On any non-zero code the UI still gets notified, using the cached reply, so
            // the latch waiting in notifyUI is released.
            val cache = getCachedReply(widgetType, widgetId)
            TLog.i(
                TAG,
                "$widgetType request(${reqId.get()}) failed code($code) , use cache (len:${cache?.length}), "
                        + "latch countDown to notify UI thread"
            )
            GameDataReqService.notifyUI(
                syncLatch, context, cache, widgetType, widgetId, reqFrom, extra
            )
        }
        val errPair: Any = try {
            Gson().toJson(params)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        val errDesc = WidgetConfigMgr
        // The request-stat event is off by default and, when on, is sent for every code.
        if (errDesc.optBool("widget_net_req_stat", false)) {
            val errParams = hashMapOf<String, String>()
            errParams["name"] = "new_app_widget_req"
            errParams["code"] = code.toString()
            errParams["from"] = reqFrom
            errParams["desc"] = msg
            errParams["extra"] = errPair.toString()
            errParams["duration"] = (System.currentTimeMillis() - startTime).toString()
            // Manual requests omit "size", the milliseconds since UserMgr's procTs.
            if ("manual" != reqFrom) {
                errParams["size"] = (System.currentTimeMillis() - UserMgr.getInstance().procTs).toString()
            }
            ReportUtil.reportEvent("customPerf", errParams)
        }
        // The error event is on by default and only for non-zero codes, so a failure with both
        // switches on sends two events.
        if (code != 0 && errDesc.optBool("report_widget_net_error", true)) {
            val errParams = hashMapOf<String, String>()
            errParams["name"] = "app_widget_req_err"
            errParams["code"] = code.toString()
            errParams["from"] = reqFrom
            errParams["desc"] = msg
            errParams["extra"] = errPair.toString()
            errParams["duration"] = (System.currentTimeMillis() - startTime).toString()
            if ("manual" != reqFrom) {
                errParams["size"] = (System.currentTimeMillis() - UserMgr.getInstance().procTs).toString()
            }
            ReportUtil.reportEvent("customPerf", errParams)
        }
    }

    /**
     * Subclasses override this to replace the real reply with getMockData and show a toast.
     */
    open fun isMockEnabled(): Boolean {
        return false
    }
}
