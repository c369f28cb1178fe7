/*
 * Requests companion-widget game data from the "widget/accompany" endpoint and keeps a single
 * response cache and md5 in MMKV, shared by every widget id. doRequest builds the body from the
 * extra bundle and from the widget type parsed out of the cached response, then posts it with an
 * AccompanyWidgetReplyCallback that stores the body via internalSave and the reply's md5 via
 * saveReply. The companion object holds the cache keys, the requestStatus flag handed to every
 * callback, and test* fields that getReqBody sets and the mock path reads to pick an asset file.
 */
package com.alletia.cyriren.appwidget.smartwidget

import android.content.Context
import android.os.Bundle
import assets.AssetLoader
import com.google.gson.Gson
import com.alletia.common.log.TLog
import com.alletia.cyriren.appwidget.AppWidgetHelper
import com.alletia.cyriren.appwidget.GameDataReqService
import com.alletia.cyriren.appwidget.WidgetCommonType
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetInternalType.TYPE_BATTLE_RECORD
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetInternalType.TYPE_FRIEND_LEISURE
import com.alletia.cyriren.appwidget.WidgetCommonType.WidgetInternalType.TYPE_FRIEND_WOW
import com.alletia.cyriren.appwidget.base.BaseWidgetINetCallback
import com.alletia.cyriren.appwidget.base.BaseWidgetReply
import com.alletia.cyriren.appwidget.friend.WidgetBean.AccompanyWidgetType
import com.alletia.cyriren.utils.MMKVUtil
import com.alletia.cyriren.utils.net.CoreNet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * 陪伴小组件 游戏数据请求 service
 */
class ACCompanyWidgetReqService : GameDataReqService() {
    /**
     * widgetId is ignored: all accompany widgets read the same cached response.
     */
    override fun getCacheRsp(widgetId: Int): String {
        return internalGetRspCache()
    }

    /**
     * Starts from the base body and adds three routing fields; it also records the same values in
     * the companion test* fields that getFakeAssetName reads later.
     */
    override fun getReqBody(context: Context, widgetId: Int): MutableMap<String, Any> {
        val reqParams = super.getReqBody(context, widgetId) as MutableMap<String, Any>
        // 当前 widget 的切换方式
        val switchType = extra.getInt("switch_type", 0)
        // 当前 widget 的类型
        val curWidgetType = getCurrentWidgetType()
        // 手动触发 将要刷新的类型
        val targetType = AppWidgetHelper.getWidgetType(extra.getInt("widget_type_ordinal"))

        reqParams["switchType"] = switchType
        reqParams["curWidgetType"] = curWidgetType.value
        // A null targetType, when the ordinal from extra matches no type, is sent as 0.
        reqParams["targetWidgetType"] = targetType?.ordinal ?: 0

        // 测试使用的参数
        testSwitchType = switchType
        // Converts the cached AccompanyWidgetType value into an internal widget type, so the mock
        // path can compare it with TYPE_FRIEND_4x2 and the other constants.
        testCurWidgetType = AppWidgetHelper.getWidgetType(curWidgetType.value)
        testTargetType = targetType

        TLog.d("GameDataReqService", "accompany widget target $targetType curWidgetType:$curWidgetType getReqBody params:$reqParams")
        return reqParams
    }

    override fun getRequestMd5(widgetId: Int): String {
        // The stored md5 is sent only while a cached body exists; with an empty cache the md5 is
        // "", even if an md5 key is still stored.
        return getLocalRspMd5().takeIf { getCacheRsp(-1).length > 0 } ?: ""
    }

    /**
     * Returns the companion's single AtomicBoolean, so every instance and callback shares one
     * in-flight flag.
     */
    override fun getRequestStatus(widgetId: Int): AtomicBoolean {
        return requestStatus
    }

    override fun getWidgetInternalType(): WidgetCommonType.WidgetInternalType {
        return WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2
    }

    override fun hasWidgetAdded(context: Context): Boolean {
        return AppWidgetHelper.hasAddWidgetFriend(context)
    }

    override fun doRequest(
        context: Context,
        syncLatch: CountDownLatch,
        reqFrom: String,
        widgetId: Int,
        callback: GameDataReqService.ReqCallback?,
        widgetType: WidgetCommonType.WidgetInternalType
    ) {
        // The local md5 is read here, before the request is sent, and passed to the callback
        // together with the shared flag, the global request id counter and the extra bundle.
        val callBack =
            AccompanyWidgetReplyCallback(
                context,
                syncLatch,
                reqFrom,
                callback,
                widgetType,
                widgetId,
                getLocalRspMd5(),
                requestStatus,
                GameDataReqService.mReqId,
                extra
            )
        CoreNet.instance.postApi("widget/accompany", getReqBody(context, widgetId), callBack, true)
    }

    /**
     * Persists the accompany reply under the companion's fixed keys: saveCache stores the raw
     * body, saveReply stores only the md5.
     */
    class AccompanyWidgetReplyCallback(
        context: Context,
        syncLatch: CountDownLatch,
        reqFrom: String,
        callback: GameDataReqService.ReqCallback?,
        widgetType: WidgetCommonType.WidgetInternalType,
        widgetId: Int,
        localRspMd5: String,
        requestStatus: AtomicBoolean,
        reqId: AtomicInteger,
        extra: Bundle
    ) : BaseWidgetINetCallback<AccompanyWidgetReply>(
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
        override fun getCachedReply(widgetType: WidgetCommonType.WidgetInternalType, widgetId: Int): String {
            // Reads the same key as internalGetRspCache, but with an explicit "" default.
            return MMKVUtil.decodeString(getRspCacheKey(), "")
        }

        override fun saveCache(widgetId: Int, rsp: String) {
            internalSave(rsp)
        }

        override fun saveReply(widgetId: Int, widgetReply: BaseWidgetReply?) {
            // A null reply or md5 is stored as "", and getRequestMd5 then sends "" as well.
            MMKVUtil.encodeString(getRspMd5Key(), widgetReply?.md5 ?: "")
        }

        // 模拟数据, 每次调用 getMockData() 时 mockStatus 递增
        override fun getMockData(): String? {
            // mockStatus advances before the asset is chosen, so consecutive calls rotate through
            // the alarm and fallback cycles.
            mockStatus++
            val assetsName = getFakeAssetName()
            TLog.d(
                "BaseWidgetINetCallback",
                "getFakeTestData manualSwitch: ${testSwitchType == switchByManual} testCurWidgetType $testCurWidgetType  testCnt:$mockStatus assetsName:$assetsName"
            )
            return AssetLoader.loadAsset(context, assetsName)
        }

        /**
         * Always reports mock data as disabled.
         */
        override fun isMockEnabled(): Boolean {
            return false
        }

        /**
         * These mirror the companion SWITCH_BY_* constants and are compared with testSwitchType.
         */
        private var switchByAlarm = 0
        private val switchByManual = 1
        private val switchBySpecifiedType = 2
        private val switchByManualRefreshAction = 3

        // 模拟数据使用的 assets 文件名
        private fun getFakeAssetName(): String {
            // 如果手动切换，返回固定assets资源文件
            if (testSwitchType == switchByManual) {
                // Manual switch: the file depends on the widget type that the cached response
                // reported when the body was built.
                return when (testCurWidgetType) {
                    TYPE_FRIEND_4x2 -> "accompany.json"

                    TYPE_FRIEND_WOW -> "accompany_friend.json"

                    TYPE_BATTLE_RECORD -> "accompany_wow.json"

                    TYPE_FRIEND_LEISURE -> "accompany_battle.json"

                    else -> "accompany.json"
                }
            } else if (testSwitchType == switchByAlarm) {
                // 闹钟定时触发
                return when (mockStatus % 4) {
                    // Alarm: cycles through four files by mockStatus % 4; for example, mockStatus
                    // 5 gives 5 % 4 = 1, so accompany_battle.json.
                    0 -> "accompany.json"

                    1 -> "accompany_battle.json"

                    2 -> "accompany_wow.json"

                    3 -> "accompany_friend.json"

                    else -> "accompany.json"
                }
            } else {
                // 指定轮播
                return when (testTargetType) {
                    // Any other switch value, including specified type and manual refresh, maps
                    // testTargetType to a file.
                    TYPE_FRIEND_4x2 -> "accompany_friend.json"

                    TYPE_FRIEND_WOW -> "accompany_wow.json"

                    TYPE_BATTLE_RECORD -> "accompany_battle.json"

                    TYPE_FRIEND_LEISURE -> "accompany.json"

                    else -> {
                        // No recognised target: cycles through three files by mockStatus % 3; for
                        // example, mockStatus 4 gives 1, so accompany_battle.json.
                        when (mockStatus % 3) {
                            0 -> "accompany.json"

                            1 -> "accompany_battle.json"

                            else -> "accompany_friend.json"
                        }
                    }
                }
            }
        }
    }

    companion object {
        var testCurWidgetType: WidgetCommonType.WidgetInternalType? = null

        var testTargetType: WidgetCommonType.WidgetInternalType? = null

        /**
         * Starts as manual until the first getReqBody call overwrites it.
         */
        var testSwitchType = SWITCH_BY_MANUAL
        var testCnt = 0

        const val SWITCH_BY_ALARM = 0

        // manual 手动切换
        const val SWITCH_BY_MANUAL = 1

        const val SWITCH_BY_SPECIFIED_TYPE = 2
        const val SWITCH_BY_MANUAL_REFRESH_ACTION = 3

        // 避免多次重复同网络请求变量
        private val requestStatus = AtomicBoolean(false)
        /**
         * Both keys embed TYPE_FRIEND_4x2 and an "_accompany" suffix, so this cache stays separate
         * from other widget types.
         */
        private fun getRspCacheKey(): String {
            return "key_rsp_${WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2}_accompany"
        }

        private fun getLocalRspMd5(): String {
            return MMKVUtil.decodeString(getRspMd5Key(), "")
        }

        private fun getRspMd5Key(): String {
            return "key_rsp_md5_${WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2}_accompany"
        }

        /**
         * Removes only the key equal to the md5 key; the cached body under getRspCacheKey is kept.
         */
        fun clearWidgetCache() {
            MMKVUtil.removeKeyContains { key ->
                return@removeKeyContains key == "key_rsp_md5_${WidgetCommonType.WidgetInternalType.TYPE_FRIEND_4x2}" + "_accompany"
            }
        }

        /**
         * Derives the current widget type from the cached response body, not from live state.
         */
        fun getCurrentWidgetType(): AccompanyWidgetType {
            try {
                val widgetReply = Gson().fromJson(internalGetRspCache(), AccompanyWidgetReply::class.java)
                TLog.d("GameDataReqService", "getCurrentWidgetType reply:${widgetReply?.widgetType}")
                // If Gson yields null or the reply has no widgetType, the result is Unknown.
                return widgetReply?.widgetType ?: AccompanyWidgetType.AccompanyWidgetTypeUnknown
            } catch (e: Exception) {
                TLog.e("GameDataReqService", "getRspCache e:$e")
                // A body that fails to parse is treated as the Friend type, not Unknown.
                return AccompanyWidgetType.AccompanyWidgetTypeFriend
            }
        }

        fun internalGetRspCache(): String {
            return MMKVUtil.decodeString(getRspCacheKey())
        }

        fun internalSave(rsp: String) {
            MMKVUtil.encodeString(getRspCacheKey(), rsp)
        }
    }
}
