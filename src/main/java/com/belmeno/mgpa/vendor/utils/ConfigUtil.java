/*
 * Holds the two strings that the binder bridges' onConnected overrides send to their service; both
 * are empty until set.
 */
package com.belmeno.mgpa.vendor.utils;

/**
 * Settings the vivo bridges send to the vendor service when they connect.
 */
public class ConfigUtil {
    /**
     * Volatile, so a value set on any thread is visible to the thread that connects.
     */
    private static volatile String sVivoPermissionCode = "";
    private static volatile String sVivoGameFlags = "";

    public static void setVivoPermissionCode(String code) {
        sVivoPermissionCode = code;
    }

    public static String getVivoPermissionCode() {
        return sVivoPermissionCode;
    }

    public static void setVivoGameFlags(String flags) {
        sVivoGameFlags = flags;
    }

    public static String getVivoGameFlags() {
        return sVivoGameFlags;
    }
}
