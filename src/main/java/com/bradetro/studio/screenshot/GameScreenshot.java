/*
 * Detects when the user captures the screen and reports it to native code as an error code: 0 for
 * a capture, and -1 when the needed permission is missing. On API 34 and above it registers the
 * system screen-capture callback. Below that it watches the external images collection with a
 * GameScreenshotContentObserver that runs on its own handler thread.
 * registerScreenshotTakenReceiver must run before unregisterScreenshotTakenReceiver, and both
 * choose their path from the same SDK check, so each undoes the other.
 */
package com.bradetro.studio.screenshot;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Log;

import com.epicgames.ue4.PermissionUtil;

public class GameScreenshot implements GameScreenshotCallback {
    private Activity mActivity = null;
    private GameScreenshotCallback mGameScreenCaptureCallback = null;
    private ScreenCaptureCallback mScreenCaptureCallback = null;
    private GameScreenshotContentObserver screenshotContentObserver = null;
    private HandlerThread screenshotObserverHandlerThread = null;
    private Handler screenshotObserverhandler = null;

    public GameScreenshot(Activity activity, GameScreenshotCallback gameScreenshotCallback) {
        mActivity = activity;
        // With no callback supplied, this object becomes the callback, so every capture ends in
        // the native onScreenshotTaken.
        if (gameScreenshotCallback != null)
            mGameScreenCaptureCallback = gameScreenshotCallback;
        else
            mGameScreenCaptureCallback = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Created only on API 34 and above, where the register and unregister paths use it; on
            // older devices it stays null.
            mScreenCaptureCallback = new ScreenCaptureCallback(mGameScreenCaptureCallback);
        }
    }

    // Implemented in native code
    public native void onScreenshotTaken(int errorCode);

    // Callback from ScreenCaptureCallback or GameScreenshotContentObserver
    @Override
    public void onScreenCaptured(int errorCode) {
        // Call onScreenshotTaken(0) if onScreenCaptured invoked by callback
        // onScreenCaptured(-1) invoked by registerScreenshotTakenReceiver if has no
        // permission
        Log.d("GameScreenshot", "onScreenCaptured");
        onScreenshotTaken(errorCode);
    }

    protected class ScreenCaptureCallback implements Activity.ScreenCaptureCallback {

        GameScreenshotCallback mGameScreenCaptureCallback = null;

        public ScreenCaptureCallback(GameScreenshotCallback gameScreenshotCallback) {
            mGameScreenCaptureCallback = gameScreenshotCallback;
        }

        @Override
        public void onScreenCaptured() {
            if (mGameScreenCaptureCallback != null)
                mGameScreenCaptureCallback.onScreenCaptured(0);
        }
    };

    public void registerScreenshotTakenReceiver(String screenCaptureRelatedPath, String screenshotMimeTypes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Without DETECT_SCREEN_CAPTURE nothing is registered and -1 is reported at once.
            if (PermissionUtil.isPermissionGranted(mActivity, Manifest.permission.DETECT_SCREEN_CAPTURE))
                mActivity.registerScreenCaptureCallback(mActivity.getMainExecutor(), mScreenCaptureCallback);
            else
                onScreenCaptured(-1);
        } else {
            // The media permission depends on the version: READ_MEDIA_IMAGES from API 33,
            // READ_EXTERNAL_STORAGE before that.
            if (PermissionUtil.isPermissionGranted(mActivity, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // A dedicated looper thread runs the observer's onChange queries off the calling
                // thread.
                screenshotObserverHandlerThread = new HandlerThread("screen_capture_observer");
                screenshotObserverHandlerThread.start();
                screenshotObserverhandler = new Handler(screenshotObserverHandlerThread.getLooper());
                screenshotContentObserver = new GameScreenshotContentObserver(screenshotObserverhandler, mActivity,
                        mGameScreenCaptureCallback, screenCaptureRelatedPath, screenshotMimeTypes);
                mActivity.getContentResolver().registerContentObserver(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true,
                        screenshotContentObserver);
            } else {
                // This calls this object's own onScreenCaptured, so -1 reaches native code even
                // when a different callback was supplied.
                onScreenCaptured(-1);
            }
        }
    }

    public void unregisterScreenshotTakenReceiver() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            mActivity.unregisterScreenCaptureCallback(mScreenCaptureCallback);
        } else {
            // These fields stay null when registration was skipped for lack of permission, and the
            // null checks then skip the teardown.
            if (screenshotContentObserver != null)
                mActivity.getContentResolver().unregisterContentObserver(screenshotContentObserver);
            if (screenshotObserverHandlerThread != null)
                screenshotObserverHandlerThread.quitSafely();
        }
    }
}
