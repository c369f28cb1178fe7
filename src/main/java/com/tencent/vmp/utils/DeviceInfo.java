/*
 * Returns the build's model and maker strings, never null: a missing value becomes an empty
 * string.
 */
package com.tencent.vmp.utils;

import android.os.Build;

public class DeviceInfo {
    public static String getModel() {
        return Build.MODEL == null ? "" : Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
    }
}
