/*
 * Thin wrapper over android.util.Log that writes every message under the single tag IMSDK.
 */
package com.tencent.imsdk.android.tools.log;

import android.util.Log;

public class IMLogger {
    private static final String TAG = "IMSDK";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        // The caller's tag becomes a message prefix, so filtering by tag still only sees IMSDK.
        Log.w(TAG, tag + ": " + msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
