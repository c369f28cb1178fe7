// Stand-in for the HTTP-DNS SDK's JNI wrapper of the engine's native message bridge (the native
// library and the engine are not here): a message for the engine is written to the log.
package com.jalnovel.oversea.httpdns.platform;

import android.util.Log;

public final class JniWrapper {
    static void notify(long bridgePtr, String msg) {
        Log.i("HttpDnsBridge", bridgePtr + " " + msg);
    }
}
