/*
 * Static process-wide flags and open id, kept in plain fields with no locking; they stay false,
 * false and empty until set.
 */
package com.belmeno.mgpa.toolkit.util;

public class AppDataUtil {
    private static boolean sDebugMode;
    private static boolean sIsSimulator;
    private static String sOpenId = "";

    public static boolean isDebugMode() {
        return sDebugMode;
    }

    public static void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }

    public static void setIsSimulator(boolean simulator) {
        sIsSimulator = simulator;
    }

    public static void setOpenId(String openId) {
        sOpenId = openId;
    }
}
