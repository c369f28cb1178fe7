/*
 * Holds a static listener for slow-function reports and a UI thread id, and declares native
 * methods that a native library implements. The static initializer only writes a debug line, and
 * INSTANCE is the only object, since the constructor is private.
 */
package com.alletia.flutter_qapm.slow_function;

import android.util.Log;

import qapm.SlowFunctionListener;

public final class SlowFunctionMonitor {
    private static SlowFunctionListener flutterHandler;

    /**
     * -1 means the UI thread id has not been set.
     */
    private static long flutterUiThreadId = -1;

    private SlowFunctionMonitor() {
    }

    public static final SlowFunctionMonitor INSTANCE = new SlowFunctionMonitor();

    static {
        Log.d("FlutterQAPMPlugin", "slow function native init");
    }

    private final native void nativeInit();

    private final native void sendSignal();

    private final native String[] slowStackDescription();

    private final native void setFlutterUIThread(long uiThreadId);

    public final native void getUiThreadId();

    /**
     * The listener is static, so each call replaces the previous one for the whole process.
     */
    public static void setFlutterHandler(SlowFunctionListener flutterHandler) {
        Log.d("FlutterQAPMPlugin", "setSendMessageToFlutterHandler");
        SlowFunctionMonitor.flutterHandler = flutterHandler;
    }
}
