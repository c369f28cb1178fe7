/*
 * Decides whether a device brand and SDK level match any rule in a JSON array of colon-separated
 * strings. Each string is split at its colon into a DeviceRule, and a device matches when any rule
 * accepts it. Built-in default rules are built first, then replaced through updateConfig, which
 * callers may invoke again with new JSON.
 */
package com.alletia.cyriren.utils

import android.os.Build

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alletia.common.log.TLog

import java.lang.reflect.Type

class DeviceConfigManager(gsonStr: String) {

    private val configJson = gsonStr
    /**
     * Keeps the last accepted input so an identical string is not parsed twice; it must be
     * initialised before the init block calls updateConfig.
     */
    private var lastConfigJson = ""

    private var configs: List<String> = listOf("samsung:35+")

    /**
     * Field initialisers run in declaration order, so these default rules exist before init and
     * stay in force if the constructor's JSON is rejected.
     */
    private var rules: List<DeviceRule> = configs.map { config ->
        val parts = config.split(":")
        DeviceRule(parts[0], parts[1])
    }

    init {
        updateConfig(configJson)
    }

    // 检查是否在当前设备匹配
    fun isCurrentDeviceMatched(): Boolean =
        matchesDevice(Build.BRAND!!, Build.VERSION.SDK_INT)

    // 检查是否匹配特定设备参数
    fun matchesDevice(currentBrand: String, sdkVersion: Int): Boolean =
        rules.any { it.matches(currentBrand, sdkVersion) }

    // 更新配置，配置为空或未变化时跳过
    fun updateConfig(configJsonList: String) {
        try {
            if (configJsonList.length == 0) {
                TLog.e("DeviceConfigManager", "init jsonList is empty")
                return
            }
            if (lastConfigJson == configJsonList) {
                TLog.d("DeviceConfigManager", "init jsonList is same")
                return
            }
            lastConfigJson = configJsonList
            val type: Type = object : TypeToken<List<String>>() {}.type
            val list = Gson().fromJson<List<String>>(configJsonList, type)
            // An empty array is rejected so the current rules are never replaced by a list that
            // matches nothing.
            if (list != null && list.isEmpty()) {
                TLog.e("DeviceConfigManager", "init jsonList is empty")
                return
            }
            configs = list!!
            rules = configs.map { config ->
                val parts = config.split(":")
                DeviceRule(parts[0], parts[1])
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    companion object
}
