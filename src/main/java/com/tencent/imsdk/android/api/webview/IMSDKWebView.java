/*
 * Opens a URL for the game from the SDK's current activity. It tries a named browser first, then
 * the system browser, and otherwise starts IMSDKWebViewActivity with the URL, the full-screen flag
 * and the extra JSON as intent extras.
 */
package com.tencent.imsdk.android.api.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.tencent.imsdk.android.tools.T;
import com.tencent.imsdk.android.tools.log.IMLogger;
import com.tencent.imsdk.android.webview.qq.WebViewUtil;

/** The game's entry to the SDK's web view. */
public class IMSDKWebView {

    /**
     * Opens url over the game: in the browser extraJson names ({"browser":"chrome"}), else in the
     * system's browser when isUseSystemBrowser, else in the SDK's web view (full screen or not).
     */
    public static void openURL(String url, boolean isFullScreen, boolean isUseSystemBrowser, String extraJson) {
        Activity activity = T.mGlobalActivityUpToDate;
        // Both a live activity and a non-empty URL are required; without them nothing opens.
        if (activity == null || T.ckIsEmpty(url)) {
            IMLogger.w("openURL failed, activity is null or url is empty");
            return;
        }
        // A true result here ends the call, so a browser named in extraJson wins over
        // isUseSystemBrowser.
        if (WebViewUtil.openInSpecificBrowser(activity, url, extraJson)) {
            return;
        }
        if (isUseSystemBrowser) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return;
        }
        // These extras use the keys that IMSDKWebViewActivity reads in onCreate, so both classes
        // must change together.
        activity.startActivity(new Intent(activity, IMSDKWebViewActivity.class)
                .putExtra(IMSDKWebViewActivity.EXTRA_URL, url)
                .putExtra(IMSDKWebViewActivity.EXTRA_FULL_SCREEN, isFullScreen)
                .putExtra(IMSDKWebViewActivity.EXTRA_JSON, extraJson));
    }
}
