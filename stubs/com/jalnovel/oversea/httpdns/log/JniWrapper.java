// Stand-in for the HTTP-DNS SDK's JNI wrapper of the native GCloud log (the native library is not
// here): the same calls, written to android.util.Log at or above the level set.
package com.jalnovel.oversea.httpdns.log;

import android.util.Log;

final class JniWrapper {
    private static final String TAG = "GCloud";
    private static volatile int sLogLevel = GCloudLog.LOG_LEVEL_DEBUG;

    static void setLogLevel(int logLevel) {
        sLogLevel = logLevel;
    }

    static void logWrite2(int logLevel, String content) {
        if (logLevel < sLogLevel) {
            return;
        }
        switch (logLevel) {
            case GCloudLog.LOG_LEVEL_DEBUG:
                Log.d(TAG, content);
                break;
            case GCloudLog.LOG_LEVEL_INFO:
            case GCloudLog.LOG_LEVEL_EVENT:
                Log.i(TAG, content);
                break;
            case GCloudLog.LOG_LEVEL_WARNING:
                Log.w(TAG, content);
                break;
            case GCloudLog.LOG_LEVEL_ERROR:
                Log.e(TAG, content);
                break;
            default:
                break;
        }
    }
}
