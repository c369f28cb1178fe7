/*
 * Reads device and power state from Android system services and decides, from remotely configured
 * device lists, whether the running device should get the widget guide or portrait rotation. Each
 * state getter catches any throw and returns a fixed fallback, and getDeviceState and
 * collectDeviceState merge those results into maps. Device decisions read PBConfigMgr, where a
 * flag chooses between the shared DeviceConfigManager rules and the older substring whitelist in
 * isCurDeviceInWhiteList.
 */
package com.alletia.cyriren.utils

import android.app.KeyguardManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build
import android.os.PowerManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alletia.common.log.TLog
import com.alletia.cyriren.utils.config.PBConfigMgr

import java.lang.reflect.Type

object DeviceUtils {

    /**
     * Created on first use and then reused, so every colon-format config shares one
     * DeviceConfigManager; a different string re-parses its rules, an identical one is skipped.
     */
    private var configManager: DeviceConfigManager? = null

    private fun isNewConfigEnabled(): Boolean =
            PBConfigMgr.getInstance().optBooleanConfig("new_device_config", false)

    /**
     * Builds the manager on the first call and updates it afterwards, then tests the running
     * device's brand and SDK level against the current rules. Because isWidgetGuideNeeded and
     * isNeedRotateToPortrait pass different strings, alternating between them re-parses each time.
     */
    fun checkNewConfigDevice(jsonArrayStr:String): Boolean {
        if (configManager == null) {
            configManager = DeviceConfigManager(jsonArrayStr)
        } else {
            configManager!!.updateConfig(jsonArrayStr)
        }
        return configManager!!.isCurrentDeviceMatched()
    }

    fun getStandbyBucket(context: Context): Int {
        // -2 stays as the result below API level P or when the service lookup throws.
        var standType = -2
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
                standType = usageStatsManager.appStandbyBucket
            }
        } catch (th: Throwable) {
            th.printStackTrace()
        }

        return standType
    }

    /**
     * 检查设备是否处于空闲模式
     */
    fun isDeviceIdle(context: Context): Boolean {
        try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            return pm.isDeviceIdleMode
        } catch (th: Throwable) {
            th.printStackTrace()
        }
        return false
    }
    fun isKeyguardLocked(context: Context): Boolean {
        try {
            val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            return keyguardManager.isKeyguardLocked
        } catch (th: Throwable) {
            th.printStackTrace()
        }
        return false
    }

    fun isPowerSaveMode(context: Context): Boolean {
        try {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            return powerManager.isPowerSaveMode
        } catch (th: Throwable) {
            th.printStackTrace()
        }
        return false
    }

    fun isScreenOn(context: Context): Boolean {
        try {
            val pm = context
                .getSystemService(Context.POWER_SERVICE) as PowerManager
            return pm.isInteractive
        } catch (th: Throwable) {
            th.printStackTrace()
        }
        return false
    }

    fun getDeviceState(context: Context): MutableMap<String, Boolean> {
        val result = mutableMapOf<String, Boolean>()
        result["keyguardLocked"] = isKeyguardLocked(context)
        result["screenOn"] = isScreenOn(context)
        result["powerSave"] = isPowerSaveMode(context)
        // The idle entry exists only from API level M, so consumers must handle a missing key.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            result["idle"] = isDeviceIdle(context)
        }
        return result
    }

    fun collectDeviceState(context: Context): Map<String, Any> {
        val result = mutableMapOf<String, Any>()
        // Common params go in first, so a device-state key of the same name overwrites them.
        result.putAll(CommonParamsProvider.getCommonParams(context))
        result.putAll(getDeviceState(context))
        return result
    }

    fun getDeviceInfo(): String {
        // Example: brand Samsung, SDK 35, model SM-X gives "samsung.35.sm-x", the string that
        // whitelist entries are matched against.
        return "${Build.BRAND}.${Build.VERSION.SDK_INT}.${Build.MODEL}".lowercase()
    }

    /**
     * Returns true when any entry, lowercased, is a substring of getDeviceInfo; empty input, a
     * null or empty array and any parse error all give false. Because matching is by substring,
     * "samsung.35" matches "samsung.35.sm-x" but not "samsung.36.sm-x", and "vivo" matches any
     * info containing it.
     */
    fun isCurDeviceInWhiteList(jsonArrayStr: String): Boolean {
        try {
            if (jsonArrayStr.isNotEmpty()) {
                val type: Type = object : TypeToken<List<String?>?>() {}.type
                val list = Gson().fromJson<List<String>>(jsonArrayStr, type)
                if (!list.isNullOrEmpty()) {
                    val curDeviceInfo = getDeviceInfo()
                    TLog.d("DeviceUtils", "isCurDeviceInWhiteList curDeviceInfo:$curDeviceInfo")
                    val anyWhite = list.firstOrNull {
                        curDeviceInfo.contains(it.lowercase())
                    }
                    return anyWhite != null
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e("DeviceUtils", "please check input param whether is a json array string!", e)
        }
        return false
    }

    fun isWidgetGuideNeeded(): Boolean {
        // The new_device_config flag picks between the colon rule format read by
        // DeviceConfigManager and the older substring whitelist, each with its own config key and
        // default list.
        if (isNewConfigEnabled()) {
            TLog.d("DeviceUtils","isCurDeviceInWhiteList useNewDeviceConfig")
            val launchWidgetGuideCfg = PBConfigMgr.getInstance().optStringConfig(
                    "new_widget_guide_manu",
                    """["infinix:+","tecno:+","vivo:+", "samsung:35+", "oppo:35+"]"""
            )
            TLog.i(
                    "DeviceUtils",
                    " manu:${Build.MANUFACTURER} " + "launchWidgetGuideCfg:$launchWidgetGuideCfg"
            )
            return checkNewConfigDevice(launchWidgetGuideCfg)
        }
        val launchWidgetGuideCfg = PBConfigMgr.getInstance().optStringConfig(
                "widget_guide_manu",
                """["infinix","tecno","vivo"]"""
        )
        TLog.i(
                "DeviceUtils",
                " manu:${Build.MANUFACTURER} " + "launchWidgetGuideCfg:$launchWidgetGuideCfg"
        )
        return isCurDeviceInWhiteList(launchWidgetGuideCfg)
    }

    fun isNeedRotateToPortrait(context: Context): Boolean {
        try {
            // Same switch as isWidgetGuideNeeded: under the flag the colon rules decide, otherwise
            // the old whitelist, whose default admits Samsung only at "samsung.35" or "samsung.36"
            // by substring.
            if (isNewConfigEnabled()) {
                val cfgString = PBConfigMgr
                    .getInstance()
                    .optStringConfig(
                        "new_rotate_portrait_device",
                        """["infinix:+","tecno:+","nubia:+", "samsung:35+"]"""
                    )
                return checkNewConfigDevice(cfgString)
            }
            val cfgString = PBConfigMgr.getInstance()
                .optStringConfig("rotate_portrait_device", """["infinix","tecno","nubia", "samsung.35", "samsung.36"]""")

            if (isCurDeviceInWhiteList(cfgString)) {
                TLog.i("DeviceUtils", "cur device is need rotate")
                return true
            } else {
                TLog.d("DeviceUtils", "no need rotate screen, device info:${DeviceUtils.getDeviceInfo()}")
                return false
            }
        } catch (t: Throwable) {
            TLog.e("DeviceUtils", "isNeedRotateToPortrait", t)
        }
        return false
    }

    /**
     * 是否需要在固定微件前请求权限
     */
    fun shouldRequestPinWidgetPermission(context: Context): Boolean {
        // The remote flag defaults to true, so without config the result rests only on
        // needReqShortcutPermForWidget.
        val reqPermNeed =
            PBConfigMgr.getInstance().optBooleanConfig("req_perm_before_pin_widget", true)
        val needReqShortcutPerm = needReqShortcutPermForWidget(context)
        val reqResult = reqPermNeed && needReqShortcutPerm
        return reqResult
    }

    /**
     * Returns true only when WidgetPermissionChecker reports both isEnabled and hasPermission; a
     * throw from either is swallowed and leaves false, which the log line then records.
     */
    fun needReqShortcutPermForWidget(context: Context): Boolean {
        var reqPermForPinWidget = false
        try {
            if (WidgetPermissionChecker.isEnabled()
                && WidgetPermissionChecker.hasPermission(context)) {
                reqPermForPinWidget = true
            }
        } catch (e: Throwable) {
        }
        TLog.d("DeviceUtils", "needReqShortcutPermForWidget  result:$reqPermForPinWidget")
        return reqPermForPinWidget
    }
}
