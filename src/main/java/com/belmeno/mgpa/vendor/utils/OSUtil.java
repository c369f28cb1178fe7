/*
 * Reports Build.MANUFACTURER unless the host has set an OSTool proxy, which then answers instead;
 * setting null clears the proxy.
 */
package com.belmeno.mgpa.vendor.utils;

import android.os.Build;

import com.belmeno.mgpa.vendor.IVendorBridge;

public class OSUtil {
    private static IVendorBridge.OSTool sOSTool;

    public static String getManufacturer() {
        return sOSTool != null ? sOSTool.getManufacturer() : Build.MANUFACTURER;
    }

    public static void setProxy(IVendorBridge.OSTool proxy) {
        sOSTool = proxy;
    }
}
