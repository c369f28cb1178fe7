/*
 * Writes log lines to the Android log under the one tag INTL, with one static method per priority:
 * error, warning, info and debug.
 */
package com.fenvitix.foundation;

import android.util.Log;

/**
 * The INTL SDK's log, over android.util.Log.
 */
public class INTLLog {
    private static final String TAG = "INTL";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
