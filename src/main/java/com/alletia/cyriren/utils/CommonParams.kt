/*
 * Builds a fresh map on each call from the package, UserMgr, AbiUtil, Build and the default
 * locale; getParams and the CommonParamsProvider alias return the same map.
 */
package com.alletia.cyriren.utils

import android.content.Context
import android.os.Build
import java.util.Locale

/** The app and device fields that go with requests and reports. */
object CommonParams {
    @JvmStatic
    fun getCommonParams(context: Context): Map<String, Any> = mapOf(
        "pkg" to context.packageName,
        "sdk_version" to UserMgr.instance.appVersion,
        "version_code" to AbiUtil.getVersionCode(context),
        "brand" to (Build.BRAND ?: ""),
        "model" to (Build.MODEL ?: ""),
        "sdk_int" to Build.VERSION.SDK_INT,
        "abi" to AbiUtil.getAbi(),
        "sys_lang" to Locale.getDefault().toLanguageTag(),
        "env" to UserMgr.instance.env,
    )

    @JvmStatic
    fun getParams(context: Context): Map<String, Any?> = getCommonParams(context)
}

typealias CommonParamsProvider = CommonParams
