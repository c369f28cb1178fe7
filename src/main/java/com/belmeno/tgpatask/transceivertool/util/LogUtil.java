/*
 * Every thread shares one level. Each method writes only when that level is at or below its own
 * priority, and closeAllLogMode puts the level back to INFO.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.util.Log;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;

import java.io.File;

/**
 * The SDK's log: android.util.Log gated by a level. Info and above are written by default; the
 * debug mode (a vmpdebug.log file, enableDebugMode or the open-log signal) lowers the level.
 */
public class LogUtil {
    private static final int DEFAULT_LEVEL = Log.INFO;
    private static volatile int level = DEFAULT_LEVEL;

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    public static void closeAllLogMode() {
        level = DEFAULT_LEVEL;
    }

    public static boolean checkDebugLogFile(String path) {
        return path != null && new File(path).isFile();
    }

    /**
     * Example: at the default INFO (4), d needs 4 <= DEBUG (3) and is dropped, while i, w and e
     * are written.
     */
    public static void v(String tag, String msg) {
        if (level <= Log.VERBOSE) Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (level <= Log.DEBUG) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (level <= Log.INFO) Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (level <= Log.WARN) Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (level <= Log.ERROR) Log.e(tag, msg);
    }

    public static void debug(String format, Object... args) {
        // The message is formatted before d checks the level, so the string is built even when it
        // is dropped.
        d(ConfigConsts.LOG_TAG, String.format(format, args));
    }
}
