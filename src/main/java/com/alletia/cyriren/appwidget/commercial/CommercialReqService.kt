/*
 * Fetches the commercial widget's data from "widget/pcinfo" and keeps the raw response and its md5
 * in MMKV under per-user keys. doRequest posts with a CommercialWidgetReplyCallback. That callback
 * shares the companion's requestStatus flag and the service's mReqId, saves the md5 and response,
 * and serves alternating mock assets. getRequestMd5 sends the stored md5 only when a cached
 * response also exists.
 */
package com.alletia.cyriren.appwidget.commercial

import android.content.Context
import android.os.Bundle
import com.google.gson.Gson
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.GameDataReqService
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.cyriren.appwidget.base.BaseWidgetINetCallback
import com.alletia.cyriren.appwidget.base.BaseWidgetReply
import com.alletia.cyriren.utils.MMKVUtil
import com.alletia.cyriren.utils.UserMgr
import com.alletia.cyriren.utils.net.CoreNet
import assets.AssetLoader
import collections.CollectionUtils
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class CommercialReqService : GameDataReqService() {

    companion object {
        /**
         * Shared across all callbacks and flipped on each getMockData call, so the mock files
         * alternate between calls.
         */
        private var useEmptyJson = false

        @Suppress("PrivatePropertyName")
        private val requestStatus = AtomicBoolean(false)

        /**
         * Both keys end with the current uid, so each user reads and writes a separate md5 and
         * response cache.
         */
        private fun md5CacheKey() =
            "key_rsp_md5_" + WidgetInternalType.TYPE_COMMERCIAL + "_" + UserMgr.getInstance().uid

        private fun rspCacheKey() =
            "key_rsp_" + WidgetInternalType.TYPE_COMMERCIAL + "_" + UserMgr.getInstance().uid

        private val localRspMd5
            get() = MMKVUtil.decodeString(md5CacheKey(), "")

        /**
         * Substring matching removes the md5 key for every uid of this type; the keys built by
         * rspCacheKey do not contain this substring.
         */
        fun clearWidgetCache() {
            MMKVUtil.removeKeyContains {
                it.contains("key_rsp_md5_" + WidgetInternalType.TYPE_COMMERCIAL + "_")
            }
        }

        fun internalGetRspCache() = MMKVUtil.decodeString(rspCacheKey())

        fun saveRsp(rsp: CommercialReply) {
            val json = Gson().toJson(rsp)
            MMKVUtil.encodeString(rspCacheKey(), json)
        }

    }

    class CommercialWidgetReplyCallback(
        context: Context,
        syncLatch: CountDownLatch,
        reqFrom: String,
        callback: GameDataReqService.ReqCallback?,
        widgetType: WidgetInternalType,
        widgetId: Int,
        localRspMd5: String,
        requestStatus: AtomicBoolean,
        reqId: AtomicInteger,
        extra: Bundle
    ) : BaseWidgetINetCallback<CommercialReply>(
        context,
        syncLatch,
        reqFrom,
        callback,
        widgetType,
        widgetId,
        localRspMd5,
        requestStatus,
        reqId,
        extra
    ) {
        override fun saveReply(widgetId: Int, widgetReply: BaseWidgetReply?) {
            // A null reply stores an empty md5, which getRequestMd5 would then send.
            MMKVUtil.encodeString(md5CacheKey(), widgetReply?.md5 ?: "")
        }

        override fun getMockData(): String? {
            // useEmptyJson starts false, so the first call reads "pcinfo.json", the second
            // "battle_empty.json", and so on.
            val fileName = if (useEmptyJson) "battle_empty.json" else "pcinfo.json"
            useEmptyJson = !useEmptyJson
            return AssetLoader.readAsset(context, fileName)
        }

        /**
         * widgetType and widgetId are ignored, so all commercial widgets of one user share a
         * single cached response.
         */
        override fun getCachedReply(widgetType: WidgetInternalType, widgetId: Int): String {
            return MMKVUtil.decodeString(rspCacheKey(), "")
        }

        override fun saveCache(widgetId: Int, rsp: String) {
            MMKVUtil.encodeString(rspCacheKey(), rsp)
        }
    }

    override fun doRequest(
        context: Context,
        syncLatch: CountDownLatch,
        reqFrom: String,
        widgetId: Int,
        callback: GameDataReqService.ReqCallback?,
        widgetType: WidgetInternalType
    ) {
        // localRspMd5 is read from MMKV at the moment the request is built and is not sent to the
        // server; the server receives only the body built by getReqBody.
        CoreNet.getInstance()
            .postApi(
                "widget/pcinfo",
                getReqBody(context, widgetId),
                CommercialWidgetReplyCallback(
                    context,
                    syncLatch,
                    reqFrom,
                    callback,
                    widgetType,
                    widgetId,
                    localRspMd5,
                    requestStatus,
                    mReqId,
                    extra
                ), true
            )
    }

    override fun getCacheRsp(widgetId: Int): String {
        return internalGetRspCache()
    }

    override fun getRequestMd5(widgetId: Int): String {
        // -1 is passed because the cache ignores widgetId. For example, with a stored md5 but an
        // empty response cache this returns "", so a stale md5 is never sent without matching
        // data.
        return if (getCacheRsp(-1).isNotEmpty()) localRspMd5 else ""
    }

    override fun getRequestStatus(widgetId: Int): AtomicBoolean {
        return requestStatus
    }

    override fun hasWidgetAdded(context: Context): Boolean {
        return AppWidgetHelper.hasAddedWidget(context, CollectionUtils.asList(CommercialWidget::class.java))
    }

    override fun getWidgetInternalType(): WidgetInternalType {
        return WidgetInternalType.TYPE_COMMERCIAL
    }
}
