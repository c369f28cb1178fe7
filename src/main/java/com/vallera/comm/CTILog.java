/*
 * Thin static wrappers over Android's Log that prefix every tag, so "Pay" is logged as "CTI.Pay";
 * messages are never filtered by level here.
 */
package com.vallera.comm;

import android.util.Log;

/**
 * The pay SDK's log, with a "CTI." tag prefix.
 */
public final class CTILog {
    private static final String PREFIX = "CTI.";

    public static void d(String tag, String msg) {
        Log.d(PREFIX + tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(PREFIX + tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(PREFIX + tag, msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Log.e(PREFIX + tag, msg, throwable);
    }
}
