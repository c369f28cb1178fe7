/*
 * Hands a callback to a newly started activity through a static slot. registerLifeCycle stores the
 * callback and starts the activity, onCreate takes it and clears the slot, and activity results go
 * to it until it asks the activity to close.
 */
package com.tencent.imsdk.android.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.imsdk.android.tools.log.IMLogger;

/**
 * A transparent activity that the SDK starts over the game's activity to run a step that needs its
 * own activity: its creation and activity results go to the callback it was started with.
 */
public class IMSDKProxyActivity extends Activity {
    /**
     * Holds one callback between registerLifeCycle and onCreate; a second registration before
     * onCreate replaces the first.
     */
    private static LifeCycleCallback sPendingCallback;

    private LifeCycleCallback mCallback;

    public abstract static class LifeCycleCallback {
        /**
         * Returning true finishes the proxy activity.
         */
        protected abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);

        protected abstract void onActivityCreate(Bundle savedInstanceState, Activity proxyActivity);
    }

    /** Starts the proxy from activity; callback gets its creation and results. */
    public static void registerLifeCycle(Activity activity, LifeCycleCallback callback) {
        sPendingCallback = callback;
        activity.startActivity(new Intent(activity, IMSDKProxyActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCallback = sPendingCallback;
        sPendingCallback = null;
        // A proxy created while the slot is empty closes at once, since it has nothing to drive
        // it.
        if (mCallback == null) {
            IMLogger.w("IMSDKProxyActivity started without a callback");
            finish();
            return;
        }
        mCallback.onActivityCreate(savedInstanceState, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mCallback != null && mCallback.onActivityResult(requestCode, resultCode, data)) {
            finish();
        }
    }
}
