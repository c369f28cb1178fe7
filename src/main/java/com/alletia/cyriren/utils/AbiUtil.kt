/*
 * Answers questions about the running process and install. The ABI is worked out once from
 * Process.is64Bit and cached, and appContext is set by init for DeviceInfo's use. The other
 * getters read PackageManager, WebView, Build and system properties on each call.
 */
package com.alletia.cyriren.utils

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import android.webkit.WebView

/** Process, ABI and package facts of the running app. */
object AbiUtil {
    internal var appContext: Context? = null
        private set
    private var abi: String? = null

    @JvmStatic
    fun init(context: Context) {
        // The application context is kept when there is one, so this object holds no activity.
        appContext = context.applicationContext ?: context
        ensureInit()
    }

    @JvmStatic
    fun ensureInit() {
        if (abi == null) {
            // Only the process bitness decides: a 64-bit process gives arm64-v8a, and any other
            // gives armeabi-v7a.
            abi = if (Process.is64Bit()) "arm64-v8a" else "armeabi-v7a"
        }
    }

    /** The ABI folder name of this process ("arm64-v8a" or "armeabi-v7a"). */
    @JvmStatic
    fun getAbi(): String {
        ensureInit()
        return abi!!
    }

    @JvmStatic
    fun getFullArchName(): String = "${getAbi()} (${Build.SUPPORTED_ABIS.joinToString(",")}, os.arch=${System.getProperty("os.arch")})"

    @JvmStatic
    fun getVersionCode(context: Context): Long =
        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode

    /** Free bytes of the data partition. */
    @JvmStatic
    fun getAvailableMemory(): Long = DeviceInfo.getInternalAvailableSize()

    @JvmStatic
    fun getWebViewVersion(context: Context): String = WebView.getCurrentWebViewPackage()?.versionName ?: ""

    @JvmStatic
    fun getGameActivityName(context: Context): String? =
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.component?.className

    @JvmStatic
    fun getProcessName(): String = Application.getProcessName() ?: ""
}
