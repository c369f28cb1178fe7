/*
 * isEnabled is true only from Android 8.0 (API 26) on; hasPermission checks the launcher's
 * install-shortcut permission against the app's own grants.
 */
package com.alletia.cyriren.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/** The launcher's pin-widget request and the install-shortcut permission it goes through. */
object WidgetPermissionChecker {
    private const val INSTALL_SHORTCUT = "com.android.launcher.permission.INSTALL_SHORTCUT"

    @JvmStatic
    fun isEnabled(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    @JvmStatic
    fun hasPermission(context: Context): Boolean =
        context.checkSelfPermission(INSTALL_SHORTCUT) == PackageManager.PERMISSION_GRANTED
}
