/*
 * Holds one game callback and forwards messages to it on the caller's thread. With no callback
 * set, dispatched messages are logged and dropped, and notifications are dropped silently.
 */
package com.belmeno.mgpa.gradish;

import com.belmeno.mgpa.toolkit.util.LogUtil;

/**
 * Sends the SDK's messages back to the game's callback.
 */
public class CallbackDispatcher {
    private static final String TAG = LogTagPrefix.PREFIX + "-CallbackDispatcher";
    private static final CallbackDispatcher sInstance = new CallbackDispatcher();
    /**
     * Volatile, so a callback set on one thread is seen by callers on other threads.
     */
    private volatile GameCallback mCallback;

    public interface GameCallback {
        void onCallback(int key, String value);

        void onNotification(int key, String value);
    }

    public static CallbackDispatcher getInstance() {
        return sInstance;
    }

    public void setCallback(GameCallback callback) {
        mCallback = callback;
    }

    public void dispatch(CallbackMessage message) {
        // Read once into a local so a concurrent setCallback(null) cannot clear it between the
        // check and the call.
        GameCallback callback = mCallback;
        if (callback == null) {
            LogUtil.d(TAG, "no game callback for key " + message.key);
            return;
        }
        callback.onCallback(message.key, message.value);
    }

    public void sendNotification(int key, String value) {
        GameCallback callback = mCallback;
        if (callback != null) {
            callback.onNotification(key, value);
        }
    }
}
