/*
 * Sends SDK log lines to logcat. d, i and e take a caller's tag, while warn, error and debug use
 * the fixed TAG. Only d and debug are gated by the debug switch.
 */
package com.belmeno.mgpa.toolkit.util;

import android.util.Log;

/**
 * The SDK's log wrapper over android.util.Log.
 */
public class LogUtil {
    private static final String TAG = "MGPA";
    /**
     * Debug output stays on until setDebugLogOpen(false) is called.
     */
    private static boolean sDebugLogOpen = true;

    public static boolean isDebugLogOpen() {
        return sDebugLogOpen;
    }

    public static void setDebugLogOpen(boolean open) {
        sDebugLogOpen = open;
    }

    public static void d(String tag, String msg) {
        if (sDebugLogOpen) {
            // String.valueOf turns a null message into the text "null".
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * Formats only when arguments are given, so a message with a literal '%' is logged as is.
     */
    public static void debug(String fmt, Object... args) {
        if (sDebugLogOpen) {
            Log.d(TAG, args == null || args.length == 0 ? fmt : String.format(fmt, args));
        }
    }
}
