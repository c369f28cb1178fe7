/*
 * Writes Deku events to the Android log under the tag DekuLogger, each line prefixed with the
 * app's package name. Events go out at debug level, errors at warning level with their stack
 * trace.
 */
package com.google.android.play.deku;

import android.content.Context;
import android.util.Log;

/**
 * The Deku SDK's local event log.
 */
public class DekuLogger {
    private static final String TAG = "DekuLogger";

    private final String packageName;

    public DekuLogger(Context context) {
        this.packageName = context.getPackageName();
    }

    public void logEvent(String event, String value) {
        Log.d(TAG, packageName + " " + event + ": " + value);
    }

    public void logError(String event, Throwable throwable) {
        Log.w(TAG, packageName + " " + event, throwable);
    }
}
