/*
 * Fetches data for the 2x2 friend widget from the "widget/info" endpoint using the base request
 * body unchanged, and caches it per user in MMKV. SmallWidgetReplyCallback stores each raw reply
 * and its md5 under keys built from the 2x2 type and the current uid, and the service reads those
 * keys back for the md5 and the cached body. One companion flag serves as the request status for
 * every instance. Mock data is the empty-friend asset.
 */
package com.alletia.cyriren.appwidget.friend

import android.content.Context
import android.os.Bundle

import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.GameDataReqService
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.cyriren.appwidget.base.BaseWidgetINetCallback
import com.alletia.cyriren.appwidget.base.BaseWidgetReply
import com.alletia.cyriren.utils.MMKVUtil
import com.alletia.cyriren.utils.UserMgr
import com.alletia.cyriren.utils.net.CoreNet

import assets.AssetLoader

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class SmallFriendReqService : GameDataReqService() {
    override fun getWidgetInternalType(): WidgetInternalType {
        return WidgetInternalType.TYPE_FRIEND_2x2
    }

    override fun getRequestMd5(widgetId: Int): String {
        // The digest is returned only while a cached body exists under rspCacheKey. Otherwise the
        // result is empty, so a digest never stands alone.
        val md5 = cachedMd5()
        if (getCacheRsp(-1).isNotEmpty()) {
            return md5
        }
        return ""
    }

    override fun getRequestStatus(widgetId: Int): AtomicBoolean {
        // Every instance returns this same shared flag, whatever the widget id.
        return requestInFlight
    }

    override fun getCacheRsp(widgetId: Int): String {
        // widgetId is unused because there is one cached body per type and user, which lets
        // getRequestMd5 pass -1.
        return MMKVUtil.decodeString(rspCacheKey())
    }

    override fun doRequest(
        context: Context,
        syncLatch: CountDownLatch,
        reqFrom: String,
        widgetId: Int,
        callback: GameDataReqService.ReqCallback?,
        widgetType: WidgetInternalType,
    ) {
        // cachedMd5() is captured when the request is built, before any reply overwrites it.
        CoreNet.getInstance().postApi(
            "widget/info",
            getReqBody(context, widgetId),
            SmallWidgetReplyCallback(
                context,
                syncLatch,
                reqFrom,
                callback,
                widgetType,
                widgetId,
                cachedMd5(),
                requestInFlight,
                mReqId,
                extra
            ),
            true
        )
    }

    override fun hasWidgetAdded(context: Context): Boolean {
        // Uses the same added-widget check as the 4x2 friend service.
        return AppWidgetHelper.hasAddWidgetFriend(context)
    }

    class SmallWidgetReplyCallback(
        context: Context,
        syncLatch: CountDownLatch,
        reqFrom: String,
        callback: GameDataReqService.ReqCallback?,
        widgetType: WidgetInternalType,
        widgetId: Int,
        rspMd5: String,
        requestStatus: AtomicBoolean,
        reqId: AtomicInteger,
        extra: Bundle,
    ) : BaseWidgetINetCallback<WidgetReply>(
        context,
        syncLatch,
        reqFrom,
        callback,
        widgetType,
        widgetId,
        rspMd5,
        requestStatus,
        reqId,
        extra
    ) {
        override fun saveReply(widgetId: Int, reply: BaseWidgetReply?) {
            // A missing reply or md5 is saved as an empty string.
            MMKVUtil.encodeString(md5CacheKey(), reply?.md5 ?: "")
        }

        override fun saveCache(widgetId: Int, rsp: String) {
            MMKVUtil.encodeString(rspCacheKey(), rsp)
        }

        override fun getMockData(): String {
            // empty data
            return AssetLoader.readText(context, "friend_empty.json")
        }

        override fun getCachedReply(
            widgetType: WidgetInternalType,
            widgetId: Int,
        ): String {
            // Falls back to an empty string when nothing has been cached for the current user.
            return MMKVUtil.decodeString(rspCacheKey(), "")
        }
    }

    companion object {

        private fun rspCacheKey(): String {
            // The uid is read on each call, so caches never mix between users.
            return "key_rsp_${WidgetInternalType.TYPE_FRIEND_2x2}_${UserMgr.getInstance().uid}"
        }

        private fun cachedMd5(): String {
            return MMKVUtil.decodeString(md5CacheKey(), "")
        }

        private fun md5CacheKey(): String {
            return "key_rsp_md5_${WidgetInternalType.TYPE_FRIEND_2x2}_${UserMgr.getInstance().uid}"
        }

        private var requestInFlight = AtomicBoolean(false)

        fun clearWidgetCache() {
            // Removes the md5 entries of every uid for the 2x2 type but keeps the cached bodies.
            // cachedMd5 then yields an empty string.
            MMKVUtil.removeKeyContains { key: String ->
                key.startsWith("key_rsp_md5_${WidgetInternalType.TYPE_FRIEND_2x2}_")
            }
        }

        /**
         * Performs the same read as getCacheRsp, reachable without an instance.
         */
        fun internalGetRspCache(): String? {
            return MMKVUtil.decodeString(rspCacheKey())
        }

    }

}
