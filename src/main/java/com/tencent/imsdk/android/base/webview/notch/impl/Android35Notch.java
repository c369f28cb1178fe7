/*
 * Implements INotch by tracking the latest window insets from a decor-view listener, together with
 * a flag for whether content may draw under the cutout. init must run first to install the
 * listener. Until the first insets arrive, hasNotch returns true and getNotchInfo returns an empty
 * list. useNotch clears the decor padding, while cancelUsingNotch pads the decor by the cutout's
 * safe insets. Each time new insets arrive, the listener reapplies whichever mode is set, so the
 * choice survives later inset changes. All view changes are posted to the UI thread.
 */
package com.tencent.imsdk.android.base.webview.notch.impl;

import android.app.Activity;
import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.tencent.imsdk.android.base.webview.notch.INotch;
import com.tencent.imsdk.android.tools.log.IMLogger;

import java.util.Collections;
import java.util.List;

public class Android35Notch implements INotch {

    /**
     * Null until the listener first fires after init.
     */
    private WindowInsets mInsets;
    /**
     * False by default, so the first insets delivered apply the safe-inset padding.
     */
    private boolean mUseNotch;

    @Override
    public void cancelUsingNotch(Activity activity) {
        // The flag is set before posting, so an insets callback that runs in between already sees
        // the new mode.
        mUseNotch = false;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Without insets nothing is padded now; the listener calls this again once
                    // insets arrive.
                    if (mInsets != null) {
                        DisplayCutout cutout = mInsets.getDisplayCutout();
                        if (cutout != null) {
                            activity.getWindow().getDecorView().setPadding(
                                    cutout.getSafeInsetLeft(),
                                    cutout.getSafeInsetTop(),
                                    cutout.getSafeInsetRight(),
                                    cutout.getSafeInsetBottom());
                        }
                    }
                }
            });
        }
    }

    @Override
    public List<Rect> getNotchInfo(Activity activity) {
        // Cutout rectangles are returned only while notch mode is on.
        if (mUseNotch && mInsets != null) {
            DisplayCutout cutout = mInsets.getDisplayCutout();
            if (cutout != null) {
                return cutout.getBoundingRects();
            }
        }
        return Collections.emptyList();
    }

    @Override
    public boolean hasNotch(Activity activity) {
        if (mInsets != null) {
            DisplayCutout cutout = mInsets.getDisplayCutout();
            if (cutout != null) {
                return !cutout.getBoundingRects().isEmpty();
            }
            return false;
        }
        // Reports a notch before any insets are known.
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
                activity.getWindow().getDecorView().setOnApplyWindowInsetsListener(
                        new View.OnApplyWindowInsetsListener() {
                            @Override
                            public WindowInsets onApplyWindowInsets(View v,
                                                                    WindowInsets insets) {
                                IMLogger.d("new insets: " + insets);
                                // Stored before dispatching, so cancelUsingNotch reads the new
                                // cutout.
                                mInsets = insets;
                                if (mUseNotch) {
                                    useNotch(activity);
                                } else {
                                    cancelUsingNotch(activity);
                                }
                                // Returned unchanged, not consumed.
                                return insets;
                            }
                        }
                );
            }
        });
    }

    @Override
    public void useNotch(Activity activity) {
        mUseNotch = true;
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Removing all padding lets the decor's content extend into the cutout area.
                    activity.getWindow().getDecorView().setPadding(0, 0, 0, 0);
                }
            });
        }
    }
}
