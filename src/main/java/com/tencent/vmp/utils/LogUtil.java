/*
 * Every message goes out at debug priority, and only when the level is at least Android's DEBUG
 * (3); checkLogFile raises the level to 7 when the given path exists and never lowers it.
 */
package com.tencent.vmp.utils;

import android.util.Log;

/**
 * Logging is off (level 1) until the game turns it on (level 7), or a file named after the
 * package with ".log" lies in the game's external files folder.
 */
public class LogUtil {
    private static volatile int logLevel = 1;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void log(String tag, String msg) {
        if (logLevel >= Log.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static boolean checkLogFile(String path) {
        if (FileUtil.exists(path)) {
            setLogLevel(7);
            return true;
        }
        return false;
    }
}
