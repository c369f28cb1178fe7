/*
 * When a proxy is installed, all three levels put the tag in front of the message, since the proxy
 * receives only the text. Without a proxy, they go to logcat at the error, debug and info levels.
 */
package com.belmeno.mgpa.vendor.utils;

import android.util.Log;

import com.belmeno.mgpa.vendor.IVendorBridge;

/**
 * Routes vendor bridge logs to an installed LogTool proxy, else to android.util.Log.
 */
public class LogUtil {
    private static final String TAG = "VendorBridge";
    private static IVendorBridge.LogTool sLogTool;

    public static void error(String message) {
        if (sLogTool != null) {
            sLogTool.error(TAG + ": " + message);
        } else {
            Log.e(TAG, message);
        }
    }

    public static void debug(String message, Object... params) {
        // Formatting happens only when parameters are given, so a message holding '%' prints as it
        // is; debug output is never gated here.
        String text = params == null || params.length == 0 ? message : String.format(message, params);
        if (sLogTool != null) {
            sLogTool.debug(TAG + ": " + text);
        } else {
            Log.d(TAG, text);
        }
    }

    public static void print(String message) {
        if (sLogTool != null) {
            sLogTool.print(TAG + ": " + message);
        } else {
            Log.i(TAG, message);
        }
    }

    /**
     * Passing null restores logcat output.
     */
    public static void setProxy(IVendorBridge.LogTool proxy) {
        sLogTool = proxy;
    }
}
