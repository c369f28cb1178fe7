/*
 * Contract for cutout handling; IMSDKWebViewActivity picks an implementation by Android version
 * and calls init and then useNotch when going full screen.
 */
package com.tencent.imsdk.android.base.webview.notch;

import android.app.Activity;
import android.graphics.Rect;

import java.util.List;

/** How a web view screen uses or avoids the display cutout. */
public interface INotch {
    void init(Activity activity);

    boolean hasNotch(Activity activity);

    List<Rect> getNotchInfo(Activity activity);

    void useNotch(Activity activity);

    void cancelUsingNotch(Activity activity);
}
