/*
 * Fetches battle-record widget data from the "widget/brinfo" endpoint and hands the reply to
 * BattleWidgetReplyCallback. That callback stores the raw response and its md5 in MMKV under keys
 * that include the current user's uid, and the service reads the same keys back. requestStatus and
 * useEmptyMock live in the companion object, so every service instance and every callback shares
 * them. For the request fingerprint, getRequestMd5 reports the saved md5 only while a cached body
 * also exists.
 */
package com.alletia.cyriren.appwidget.battle

import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.GameDataReqService
import com.alletia.cyriren.appwidget.CyrirenAppLargeWidget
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

class BattleReqService : GameDataReqService() {
    override fun doRequest(
        context: Context,
        syncLatch: CountDownLatch,
        reqFrom: String,
        appWidgetID: Int,
        reqCallback: GameDataReqService.ReqCallback?,
        widgetType: WidgetInternalType
    ) {
        // The callback gets the md5 read at request time, the companion's shared requestStatus,
        // and mReqId and extra, which are inherited from GameDataReqService.
        CoreNet.getInstance().postApi("widget/brinfo", getReqBody(context, appWidgetID), BattleWidgetReplyCallback(context, syncLatch, reqFrom,
            reqCallback, widgetType, appWidgetID, localRspMd5(), requestStatus, mReqId, extra), true)
    }

    /**
     * appWidgetID is ignored, so all battle widgets of one user share a single cached response.
     */
    override fun getCacheRsp(appWidgetID: Int): String {
        return MMKVUtil.decodeString(rspCacheKey())
    }

    override fun getWidgetInternalType(): WidgetInternalType {
        return WidgetInternalType.TYPE_BATTLE_RECORD
    }

    override fun getReqBody(context: Context, appWidgetID: Int): Map<String, Any> {
        // The cast relies on the base implementation returning a mutable map; otherwise the put
        // below would fail.
        val reqBody = super.getReqBody(context, appWidgetID) as MutableMap<String, Any>
        // Only the large widget tags its request with from=merge_friend_battle; all other widget
        // classes send the base body unchanged.
        if (AppWidgetHelper.getWidgetClassById(context, appWidgetID) == CyrirenAppLargeWidget::class.java) {
            reqBody["from"] = "merge_friend_battle"
        }
        return reqBody
    }

    override fun getRequestMd5(appWidgetID: Int): String {
        val bSaveOk = localRspMd5()
        // The stored md5 is only reported while a cached response exists.
        val cache = getCacheRsp(-1)
        // For example, a stored md5 "a1" with no cached body yields "", and with a cached body it
        // yields "a1".
        return if (cache.isEmpty()) "" else bSaveOk
    }

    override fun getRequestStatus(appWidgetID: Int): AtomicBoolean {
        return requestStatus
    }

    override fun hasWidgetAdded(context: Context): Boolean {
        // In combined mode a placed large widget also counts as a battle widget.
        val types = if (WidgetConfigMgr.combineWidget()) arrayListOf<Class<out AppWidgetProvider?>>(
            CyrirenBattleWidget::class.java, CyrirenAppLargeWidget::class.java
        ) else arrayListOf<Class<out AppWidgetProvider?>>(
            CyrirenBattleWidget::class.java
        )
        return AppWidgetHelper.hasAddedWidget(context, types)
    }

    companion object {
        /**
         * A single flag for the whole process, shared by every instance and passed into each
         * callback.
         */
        private val requestStatus: AtomicBoolean = AtomicBoolean(false)
        /**
         * Held in the companion so that the alternation carries over from one callback to the
         * next.
         */
        private var useEmptyMock = false

        private fun rspCacheKey(): String {
            // Including the uid keeps each user's cache apart, so a change of user reads different
            // keys.
            return "key_rsp_" + WidgetInternalType.TYPE_BATTLE_RECORD + "_" + UserMgr.getInstance().uid
        }

        private fun localRspMd5(): String {
            return MMKVUtil.decodeString(md5CacheKey(), "")
        }

        private fun md5CacheKey(): String {
            return "key_rsp_md5_" + WidgetInternalType.TYPE_BATTLE_RECORD + "_" + UserMgr.getInstance().uid
        }

        fun clearWidgetCache() {
            // Removes the stored md5 for every uid, but the cached bodies stay, because their keys
            // lack the "md5_" part. localRspMd5 then returns "", so getRequestMd5 reports "" even
            // when a body is present.
            MMKVUtil.removeKeyContains { key: String ->
                key.contains("key_rsp_md5_" + WidgetInternalType.TYPE_BATTLE_RECORD + "_")
            }
        }

        /**
         * Same key as getCacheRsp, but callable without a service instance.
         */
        fun internalGetRspCache(): String {
            return MMKVUtil.decodeString(rspCacheKey())
        }
    }

    class BattleWidgetReplyCallback(
        context: Context,
        syncLatch: CountDownLatch,
        reqFrom: String,
        reqCallback: GameDataReqService.ReqCallback?,
        widgetType: WidgetInternalType,
        appWidgetID: Int,
        localRspMd5: String,
        requestStatus: AtomicBoolean,
        reqId: AtomicInteger,
        extra: Bundle
    ) : BaseWidgetINetCallback<Battle.BattleWidgetReply>(
        context,
        syncLatch,
        reqFrom,
        reqCallback,
        widgetType,
        appWidgetID,
        localRspMd5,
        requestStatus,
        reqId,
        extra
    ) {
        override fun getCachedReply(widgetType: WidgetInternalType, appWidgetID: Int): String? {
            // Both parameters are ignored; the default "" is given explicitly here.
            return MMKVUtil.decodeString(rspCacheKey(), "")
        }

        override fun getMockData(): String {
            // Alternates between the populated and the empty mock response.
            val mock = if (useEmptyMock) "battle_empty.json" else "battle.json"
            // The flag flips after each pick, so the first call loads battle.json, the second
            // battle_empty.json, and so on.
            useEmptyMock = !useEmptyMock
            return AssetLoader.load(context, mock)
        }

        override fun saveReply(appWidgetID: Int, reply: BaseWidgetReply?) {
            // A null reply or a null md5 is stored as "", which getRequestMd5 then passes on.
            val md5 = reply?.md5 ?: ""
            MMKVUtil.encodeString(md5CacheKey(), md5)
        }

        override fun saveCache(appWidgetID: Int, rsp: String) {
            // The raw response string is what getCacheRsp and internalGetRspCache later return.
            MMKVUtil.encodeString(rspCacheKey(), rsp)
        }
    }
}
