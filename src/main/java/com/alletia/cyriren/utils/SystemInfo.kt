/*
 * Both strings are built once, when the object is first used, and stay fixed for the process.
 */
package com.alletia.cyriren.utils

import android.os.Build

/** The OS the app runs on: the vendor's custom OS (display id) and Android's release and API level. */
object SystemInfo {
    @JvmStatic
    val customOs: String = Build.DISPLAY ?: ""

    @JvmStatic
    val os: String = "Android ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})"
}
