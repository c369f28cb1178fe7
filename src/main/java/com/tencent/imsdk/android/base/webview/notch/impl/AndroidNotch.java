/*
 * Implements INotch by switching the window's layoutInDisplayCutoutMode instead of padding the
 * view: SHORT_EDGES on useNotch and NEVER on cancelUsingNotch. Both calls take effect only on API
 * 28 (P) and above with a non-null activity, and are no-ops otherwise. init installs a decor-view
 * listener that only records the latest insets, which getNotchInfo reads. hasNotch returns true
 * unconditionally, and no mode flag is kept.
 */
package com.tencent.imsdk.android.base.webview.notch.impl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.tencent.imsdk.android.base.webview.notch.INotch;
import com.tencent.imsdk.android.tools.log.IMLogger;

import java.util.Collections;
import java.util.List;

public class AndroidNotch implements INotch {

    /**
     * Null until the listener installed by init delivers insets.
     */
    private WindowInsets mInsets = null;

    @Override
    public void cancelUsingNotch(Activity activity) {
        // The cutout-mode attribute exists only from P.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
                    layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
                    // The changed attributes must be written back with setAttributes for the
                    // window to apply them.
                    activity.getWindow().setAttributes(layoutParams);
                    IMLogger.d("set layoutInDisplayCutoutMode LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER");
                }
            });
        }
    }

    @Override
    @SuppressLint("NewApi")
    public List<Rect> getNotchInfo(Activity activity) {
        // Returns an empty list before init's listener has fired, or when the insets report no
        // cutout.
        if (mInsets != null) {
            DisplayCutout cutout = mInsets.getDisplayCutout();
            if (cutout != null) {
                return cutout.getBoundingRects();
            }
        }
        return Collections.emptyList();
    }

    @Override
    public boolean hasNotch(Activity activity) {
        // Returns true unconditionally, regardless of device or insets.
        return true;
    }

    @Override
    public void init(Activity activity) {
        if (activity == null) {
            IMLogger.e("activity is null");
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                    @Override
                    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                        IMLogger.d("new insets: " + insets);
                        // Only records the insets; no mode or padding is reapplied here.
                        mInsets = insets;
                        return insets;
                    }
                });
            }
        });
    }

    @Override
    public void useNotch(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
                    // Lets window content extend into the cutout along the short edges of the
                    // screen.
                    layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    activity.getWindow().setAttributes(layoutParams);
                    IMLogger.d("set layoutInDisplayCutoutMode LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES");
                }
            });
        }
    }
}
