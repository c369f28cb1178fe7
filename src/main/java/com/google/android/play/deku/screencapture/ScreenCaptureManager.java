/*
 * Keeps one surface control for the current root view, obtained through NativeBridge. Each
 * setRootView initializes the bridge, swaps in the new view's control, then releases the previous
 * one. All of this happens under the instance lock, so concurrent calls cannot release the same
 * control twice.
 */
package com.google.android.play.deku.screencapture;

import android.app.Application;
import android.view.SurfaceControl;
import android.view.View;

/**
 * Screen capture for Deku (Android 13+): holds the surface control of the resumed activity's root
 * view, taken through the native bridge, for the controller's mirror.
 */
public class ScreenCaptureManager {
    private final NativeBridge nativeBridge = new NativeBridge();
    private SurfaceControl surfaceControl;

    public ScreenCaptureManager(Application application) {
    }

    /** Throws when the native library cannot be loaded; the caller reports it. */
    public synchronized void setRootView(View rootView) {
        nativeBridge.initialize();
        SurfaceControl previous = surfaceControl;
        surfaceControl = nativeBridge.getSurfaceControl(rootView);
        if (previous != null) {
            nativeBridge.releaseSurfaceControl(previous);
        }
    }
}
