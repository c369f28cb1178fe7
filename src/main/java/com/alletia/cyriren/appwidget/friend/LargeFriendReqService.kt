/*
 * Fetches data for the 4x2 friend widget from the "widget/info" endpoint and caches it per user in
 * MMKV. doRequest posts the request body and hands the reply to LargeWidgetReplyCallback, which
 * stores the raw response and its md5 under keys built from the widget type and the current uid.
 * getRequestMd5 and getCacheRsp read those same keys back. A single companion-level flag is shared
 * by every instance as the request status. clearWidgetCache removes only the md5 entries.
 */
package com.alletia.cyriren.appwidget.friend

import android.content.Context
import android.os.Bundle

import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.GameDataReqService
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetInternalType
import com.alletia.cyriren.appwidget.base.BaseWidgetINetCallback
import com.alletia.cyriren.appwidget.base.BaseWidgetReply
import com.alletia.cyriren.appwidget.base.WidgetConfigMgr
import com.alletia.cyriren.utils.MMKVUtil
import com.alletia.cyriren.utils.UserMgr
import com.alletia.cyriren.utils.net.CoreNet

import assets.AssetLoader

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class LargeFriendReqService : GameDataReqService() {
    override fun getWidgetInternalType(): WidgetInternalType {
        return WidgetInternalType.TYPE_FRIEND_4x2
    }

    override fun getReqBody(context: Context, widgetId: Int): MutableMap<String, Any> {
        val reqBody = super.getReqBody(context, widgetId) as MutableMap<String, Any>
        // When WidgetConfigMgr reports combined widgets, the body carries from=merge_friend_battle
        // on top of the base fields. Otherwise the base body is returned unchanged.
        if (WidgetConfigMgr.combineWidget()) {
            reqBody["from"] = "merge_friend_battle"
        }
        return reqBody
    }

    override fun getRequestMd5(widgetId: Int): String {
        // The stored digest is returned only while a cached response body exists, so a digest is
        // never reported without the body it belongs to. With no body, the result is an empty
        // string.
        val md5 = cachedMd5()
        if (getCacheRsp(-1).isNotEmpty()) {
            return md5
        }
        return ""
    }

    override fun getRequestStatus(widgetId: Int): AtomicBoolean {
        // All instances and widget ids share this one companion flag rather than keeping one per
        // widget.
        return requestInFlight
    }

    override fun getCacheRsp(widgetId: Int): String {
        // widgetId is ignored because the cache holds one entry per widget type and user, which is
        // why getRequestMd5 can pass -1.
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
        // The md5 handed to the callback is read here, when the request is sent, not when the
        // reply arrives.
        CoreNet.getInstance().postApi(
            "widget/info",
            getReqBody(context, widgetId),
            LargeWidgetReplyCallback(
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
        return AppWidgetHelper.hasAddWidgetFriend(context)
    }

    class LargeWidgetReplyCallback(
        context: Context,
        syncLatch: CountDownLatch,
        reqFrom: String,
        callback: GameDataReqService.ReqCallback?,
        widgetType: WidgetInternalType,
        widgetId: Int,
        localRspMd5: String,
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
        localRspMd5,
        requestStatus,
        reqId,
        extra
    ) {
        override fun saveReply(widgetId: Int, reply: BaseWidgetReply?) {
            // A null reply, or one without an md5, stores an empty string.
            MMKVUtil.encodeString(md5CacheKey(), reply?.md5.orEmpty())
        }

        override fun saveCache(widgetId: Int, rsp: String) {
            MMKVUtil.encodeString(rspCacheKey(), rsp)
        }

        override fun getMockData(): String {
            // Mock replies come from the bundled friend.json asset.
            return AssetLoader.readText(context, "friend.json")
        }

        override fun getCachedReply(
            widgetType: WidgetInternalType,
            widgetId: Int,
        ): String {
            return MMKVUtil.decodeString(rspCacheKey(), "")
        }
    }

    companion object {

        private fun rspCacheKey(): String {
            // The uid is read on every call, so each signed-in user has a separate cache and
            // switching users switches keys.
            return "key_rsp_${WidgetInternalType.TYPE_FRIEND_4x2}_${UserMgr.getInstance().uid}"
        }

        private fun cachedMd5(): String {
            return MMKVUtil.decodeString(md5CacheKey(), "")
        }

        private fun md5CacheKey(): String {
            return "key_rsp_md5_${WidgetInternalType.TYPE_FRIEND_4x2}_${UserMgr.getInstance().uid}"
        }

        private var requestInFlight = AtomicBoolean(false)

        /**
         * The prefix check matches this type's md5 keys for every uid but leaves the response
         * bodies in place. Afterwards cachedMd5 falls back to an empty string, so getRequestMd5
         * also returns empty.
         */
        fun clearWidgetCache() {
            MMKVUtil.removeKeyContains { key: String ->
                key.startsWith("key_rsp_md5_${WidgetInternalType.TYPE_FRIEND_4x2}_")
            }
        }

        /**
         * Performs the same lookup as getCacheRsp without needing a service instance.
         */
        fun internalGetRspCache(): String? {
            return MMKVUtil.decodeString(rspCacheKey())
        }

    }

}
