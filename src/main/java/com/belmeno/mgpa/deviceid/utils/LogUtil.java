/*
 * Routes device-ID log messages either to an installed external log tool, with the tag prepended
 * to each message, or to Android's Log when no tool is set. setProxy stores the tool in shared
 * static state, so messages reach it only after that call, and passing null returns to Android
 * logging.
 */
package com.belmeno.mgpa.deviceid.utils;

import android.util.Log;

import com.belmeno.mgpa.deviceid.IDeviceIDGetter;

public class LogUtil {
    private static final String TAG = "DeviceID";
    private static IDeviceIDGetter.LogTool sLogTool;

    public static void error(String message) {
        if (sLogTool != null) {
            sLogTool.error(String.format("%s: %s", TAG, message));
        } else {
            Log.e(TAG, message);
        }
    }

    /**
     * With a tool installed, the throwable goes to printStackTrace instead of to the tool.
     * Otherwise Log.e is called without the throwable.
     */
    public static void error(String message, Throwable t) {
        if (sLogTool != null) {
            sLogTool.error(String.format("%s: %s", TAG, message));

            t.printStackTrace();
        } else {
            Log.e(TAG, message);
        }
    }

    public static void debug(String message, Object... params) {
        String format = String.format(message, params);
        if (sLogTool != null) {
            sLogTool.debug(String.format("%s: %s", TAG, format));
        } else {
            Log.d(TAG, format);
        }
    }

    public static void print(String message) {
        if (sLogTool != null) {
            sLogTool.print(String.format("%s: %s", TAG, message));
        } else {
            Log.i(TAG, message);
        }
    }

    public static void setProxy(IDeviceIDGetter.LogTool proxy) {
        sLogTool = proxy;
    }
}
