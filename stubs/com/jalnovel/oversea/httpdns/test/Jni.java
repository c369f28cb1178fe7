// Stand-in for the HTTP-DNS SDK's native test-log entry (the native library is not here): the line is
// written to android.util.Log.
package com.jalnovel.oversea.httpdns.test;

import android.util.Log;

final class Jni {
    static void OnTestLog(String message) {
        Log.i("OnTestLog", message);
    }
}
