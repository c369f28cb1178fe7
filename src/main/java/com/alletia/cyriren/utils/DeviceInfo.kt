/*
 * Device helpers built on AbiUtil, PackageManager and StatFs, each returning a default instead of
 * throwing. It also has converters that turn loosely typed Flutter values into Int, Boolean or
 * String.
 */
package com.alletia.cyriren.utils

import android.os.Environment
import android.os.StatFs

/** Device facts (ABI, free space) and the coercion of loosely typed values (Flutter payloads) to plain ones. */
object DeviceInfo {
    @JvmStatic
    fun getAbi(): String = AbiUtil.getAbi()

    /** The installed app's version name; "" before AbiUtil.init. */
    @JvmStatic
    fun installVersionName(): String = AbiUtil.appContext?.let { context ->
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
    } ?: ""

    /** Free bytes of the internal data partition. */
    @JvmStatic
    fun getInternalAvailableSize(): Long = getAvailableSize(Environment.getDataDirectory().path)

    /** Free bytes of the file system holding path; 0 when there is none. */
    @JvmStatic
    fun getAvailableSize(path: String?): Long =
        if (path == null) 0L else runCatching { StatFs(path).availableBytes }.getOrDefault(0L)

    @JvmStatic
    fun getInt(value: Any?, def: Int): Int = when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: def
        else -> def
    }

    @JvmStatic
    fun getBoolean(value: Any?, def: Boolean): Boolean? = when (value) {
        is Boolean -> value
        is String -> value == "1" || value.equals("true", ignoreCase = true)
        is Number -> value.toInt() != 0
        else -> def
    }

    @JvmStatic
    fun getString(value: Any?, def: String): String = value?.toString() ?: def

    @JvmStatic
    fun getOptionalString(value: Any?): String = getString(value, "")
}
