/*
 * Fetches per-widget data for the TYPE_PK widget kind by filling a PKWidgetRequest from follow
 * info kept in MMKV and posting it to widget/pkinfo, with PkReplyCallback writing the raw reply
 * and its md5 back to MMKV. Three keys per widget id tie the pieces together: the follow info
 * written by savePkPlayerInfo, the cached reply and the reply md5. getRequestMd5 hands out a
 * stored md5 only while a cached reply also exists, so those two keys act as a pair. The
 * request-in-progress flags live in a companion map shared by every instance and keyed by widget
 * id.
 */
package com.alletia.cyriren.appwidget.pk

import android.content.Context
import android.os.Bundle
import com.alletia.common.log.TLog
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.GameDataReqService
import com.alletia.cyriren.appwidget.MockDataConfig
import com.alletia.cyriren.appwidget.WidgetCommonType
import com.alletia.cyriren.appwidget.base.BaseWidgetINetCallback
import com.alletia.cyriren.appwidget.base.BaseWidgetReply
import com.alletia.cyriren.appwidget.base.WidgetConfigMgr
import com.alletia.cyriren.appwidget.pk.PK.PKWidgetReply
import com.alletia.cyriren.appwidget.pk.PK.PKWidgetRequest
import com.alletia.cyriren.appwidget.pk.PK.PKWidgetType
import com.alletia.cyriren.appwidget.util.WidgetInstallHelper
import com.alletia.cyriren.utils.DeviceInfo
import com.alletia.cyriren.utils.DeviceUtils
import com.alletia.cyriren.utils.MMKVUtil
import com.alletia.cyriren.utils.net.CoreNet
import assets.AssetLoader
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class PkInfoReqService : GameDataReqService() {

    companion object {
        const val VS_FOLLOW_UID = "follow_vs_uid"

        // 各 widget 的请求状态,所有实例共享
        private val statusMap = ConcurrentHashMap<Int, AtomicBoolean>()

        /**
         * Key of the "type|uid" string written by savePkPlayerInfo, e.g. widget 7 gives
         * vsFollowInfo_7.
         */
        private fun followInfoKey(widgetId: Int): String = "vsFollowInfo_$widgetId"

        /**
         * Embeds the string form of TYPE_PK and the widget id, so each widget gets its own reply
         * slot.
         */
        private fun rspKey(widgetId: Int): String =
            "key_rsp_${WidgetCommonType.WidgetInternalType.TYPE_PK}_$widgetId"

        /**
         * These keys share the key_rsp_md5_<TYPE_PK>_ prefix that clearWidgetCache matches on.
         */
        private fun rspMd5Key(widgetId: Int): String =
            "key_rsp_md5_${WidgetCommonType.WidgetInternalType.TYPE_PK}_$widgetId"

        /**
         * Falls back to an empty string when no md5 was saved for the widget.
         */
        private fun rspMd5(widgetId: Int): String = MMKVUtil.decodeString(rspMd5Key(widgetId), "")

        fun savePkPlayerInfo(
            widgetId: Int,
            type: PKWidgetType,
            uid: String
        ) {
            // The old follow info, cached reply and md5 are dropped first, so a new target never
            // reuses a reply fetched for the previous one.
            deletePkInfo(widgetId)
            // Stored as "TYPE|uid", e.g. FOR_POPULARITY_PK|12345; getPKPlayerInfo splits it on '|'
            // and doRequest parses the parts with valueOf and toLong.
            MMKVUtil.encodeString("${followInfoKey(widgetId)}", "${type}|${uid}")
        }

        /**
         * Returns the [type, uid] pair, or null when nothing is stored or the split does not give
         * exactly two parts; a uid that itself contains '|' gives three parts and therefore null.
         */
        fun getPKPlayerInfo(widgetId: Int): List<String>? {
            val followInfo = MMKVUtil.decodeString(followInfoKey(widgetId))
            if (followInfo.isEmpty()) {
                return null
            }
            val followInfoList: List<String> = followInfo.split("|")
            return if (!followInfoList.isEmpty() && followInfoList.size == 2) {
                followInfoList
            } else null
        }

        fun internalGetCacheRsp(widgetId: Int): String = MMKVUtil.decodeString(rspKey(widgetId))


        /**
         * Only the md5 entries of every PK widget are removed and the cached replies stay, so
         * rspMd5 returns empty for each widget until a reply is saved again.
         */
        fun clearWidgetCache() {
            // 清除所有 PK widget 的回包 md5 缓存
            MMKVUtil.removeKeyContains { key ->
                key.contains("key_rsp_md5_" + WidgetCommonType.WidgetInternalType.TYPE_PK + "_")
            }
        }

        /**
         * Clears all three per-widget keys; savePkPlayerInfo also calls this before writing a new
         * follow target.
         */
        fun deletePkInfo(widgetId: Int) {
            val key = followInfoKey(widgetId)
            MMKVUtil.remove(key)
            val cacheKey = rspKey(widgetId)
            MMKVUtil.remove(cacheKey)
            val rspMd5Key = rspMd5Key(widgetId)
            MMKVUtil.remove(rspMd5Key)
            TLog.d("GameDataReqService", "deletePkInfo for cacheKey:$key, $cacheKey, $rspMd5Key")
        }

        /**
         * Only logs the three stored values for the widget and returns nothing.
         */
        fun getDebugInfo(widgetId: Int) {
            val followInfoKey = followInfoKey(widgetId)
            val followInfo = MMKVUtil.decodeString(followInfoKey)
            val cacheKey = rspKey(widgetId)
            val cache = MMKVUtil.decodeString(cacheKey)
            val rspMd5Key = rspMd5Key(widgetId)
            val rspMd5 = MMKVUtil.decodeString(rspMd5Key)
            TLog.d(
                "GameDataReqService", "followInfo for widget(${widgetId}) $followInfo \n" +
                        "\t cacheKey:$cacheKey cache:$cache\n" +
                        "\t rspMd5Key:$rspMd5Key rspMd5:$rspMd5"
            )
        }

    }


    override fun hasWidgetAdded(context: Context): Boolean = AppWidgetHelper.hasAddWidgetPK(context)

    override fun getWidgetInternalType(): WidgetCommonType.WidgetInternalType =
        WidgetCommonType.WidgetInternalType.TYPE_PK

    override fun getCacheRsp(id: Int): String = internalGetCacheRsp(id)

    /**
     * The md5 counts only if a cached reply is present too, e.g. a stored md5 "abc" with an empty
     * reply cache yields "".
     */
    override fun getRequestMd5(widgetId: Int): String {
        val md5 = rspMd5(widgetId)
        return if (getCacheRsp(widgetId).isNullOrEmpty()) "" else md5
    }

    /**
     * The lock makes the check-and-insert atomic, so two threads asking for a new id get the same
     * AtomicBoolean, which is shared across all instances.
     */
    override fun getRequestStatus(id: Int): AtomicBoolean = synchronized(statusMap) {
        statusMap.getOrPut(id) { AtomicBoolean(false) }
    }


    override fun doRequest(
        context: Context,
        syncLatch: CountDownLatch,
        reqFrom: String,
        widgetId: Int,
        reqCallback: ReqCallback?,
        widgetType: WidgetCommonType.WidgetInternalType,
    ) {
        val pkReq = PKWidgetRequest()
        val pkPlayerInfo = getPKPlayerInfo(widgetId)
        // Fields are filled inside a try, so a malformed stored value only stops the filling; the
        // post below is still sent with whatever was set before the failure.
        try {
            if (!pkPlayerInfo.isNullOrEmpty()) {
                val pkWidgetType: String = pkPlayerInfo[0]
                // valueOf throws IllegalArgumentException for an unknown stored type and toLong
                // throws for a non-numeric uid; both land in the catch.
                pkReq.pkWidgetType = PKWidgetType.valueOf(pkWidgetType)
                // A blank uid becomes target 0.
                val targetId = pkPlayerInfo[1].takeIf { it.isNotBlank() }?.toLong() ?: 0L
                pkReq.targetId = targetId
            } else {
                // With no follow info the request defaults to FOR_POPULARITY_PK with target 0.
                pkReq.pkWidgetType = PKWidgetType.FOR_POPULARITY_PK
                pkReq.targetId = 0L
            }
            // The md5 field is set only while MockDataConfig.isEnabled() returns true.
            if (MockDataConfig.isEnabled()) {
                pkReq.md5 = getRequestMd5(widgetId)
            }
            pkReq.standby = DeviceUtils.getStandbyBucket(context)

            // The install version name is sent only when the remote flag enable_pk_install_version
            // is on, which defaults to off.
            if (WidgetConfigMgr.optBool("enable_pk_install_version", false)) {
                pkReq.installVersionName = DeviceInfo.installVersionName()
            }
            pkReq.widgetInstallVersion = WidgetInstallHelper.getInstallVersion(
                WidgetCommonType.WidgetInternalType.TYPE_PK
            )

            TLog.d(
                "GameDataReqService",
                "${WidgetCommonType.WidgetInternalType.TYPE_PK} doRequest type:${pkReq.pkWidgetType}:${widgetId} md5:${pkReq.md5}"
            )
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        // The callback gets the md5 read now, before any reply arrives, plus this widget's shared
        // status flag from getRequestStatus.
        CoreNet.getInstance().postApi(
            "widget/pkinfo",
            pkReq,
            PkReplyCallback(
                context, syncLatch, reqFrom, reqCallback, widgetType, widgetId,
                rspMd5(widgetId),
                getRequestStatus(widgetId), mReqId, extra
            ), true
        )
    }

    /**
     * Passes every argument straight to BaseWidgetINetCallback and supplies only the MMKV and
     * asset hooks for PK replies.
     */
    class PkReplyCallback(
        context: Context,
        syncLatch: CountDownLatch,
        reqFrom: String,
        reqCallback: ReqCallback?,
        widgetType: WidgetCommonType.WidgetInternalType,
        widgetId: Int,
        rspMd5: String,
        requestStatus: AtomicBoolean,
        reqId: AtomicInteger,
        extra: Bundle,
    ) :
        BaseWidgetINetCallback<PKWidgetReply>(
            context, syncLatch, reqFrom, reqCallback, widgetType,
            widgetId, rspMd5, requestStatus, reqId, extra
        ) {
        override fun getCachedReply(
            widgetType: WidgetCommonType.WidgetInternalType,
            widgetId: Int
        ): String {
            return internalGetCacheRsp(widgetId)
        }

        override fun getMockData(): String {
            TLog.e("BaseWidgetINetCallback", "xxxxxxxx getFakeTestData")
            // The mock reply is the pubgm.json asset, read with the callback's context.
            return AssetLoader.loadAsset(context, "pubgm.json")
        }

        override fun saveCache(widgetId: Int, rsp: String) {
            // Stores the raw reply string, which getCacheRsp and getCachedReply read back.
            MMKVUtil.encodeString(rspKey(widgetId), rsp)
        }

        override fun saveReply(widgetId: Int, reply: BaseWidgetReply?) {
            // Only the md5 of the parsed reply is kept; a null reply or md5 writes an empty
            // string, which getRequestMd5 then reports as empty.
            MMKVUtil.encodeString(rspMd5Key(widgetId), reply?.md5 ?: "")
        }

    }


}
