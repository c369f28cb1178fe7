/*
 * Shows a URL in a WebView built from the extras that IMSDKWebView.openURL sets. onCreate applies
 * full screen, the settings and the page callbacks, then loads the URL; Back walks the page
 * history except from the error page.
 */
package com.tencent.imsdk.android.api.webview;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.imsdk.android.base.webview.error.ErrorPageUtils;
import com.tencent.imsdk.android.base.webview.notch.INotch;
import com.tencent.imsdk.android.base.webview.notch.impl.Android35Notch;
import com.tencent.imsdk.android.base.webview.notch.impl.AndroidNotch;
import com.tencent.imsdk.android.tools.log.IMLogger;
import com.tencent.imsdk.android.webview.qq.WebViewAutoPlayVideoConfig;
import com.tencent.imsdk.android.webview.qq.WebViewUtil;

import org.json.JSONObject;

/** The SDK's web view screen, opened by IMSDKWebView.openURL. */
public class IMSDKWebViewActivity extends Activity {
    /**
     * Intent keys shared with IMSDKWebView; they are package-private, so only code in this package
     * sets them.
     */
    static final String EXTRA_URL = "url";
    static final String EXTRA_FULL_SCREEN = "fullScreen";
    static final String EXTRA_JSON = "extraJson";

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (getIntent().getBooleanExtra(EXTRA_FULL_SCREEN, false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // API 35 (VANILLA_ICE_CREAM) and later get Android35Notch, and older versions get
            // AndroidNotch.
            INotch notch = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM ? new Android35Notch() : new AndroidNotch();
            notch.init(this);
            notch.useNotch(this);
        }
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        try {
            String extraJson = getIntent().getStringExtra(EXTRA_JSON);
            // A missing or empty extra JSON is parsed as "{}", so the check still runs; a
            // malformed one is only logged and the WebView keeps its default. Allowed auto-play
            // means no user gesture is required.
            mWebView.getSettings().setMediaPlaybackRequiresUserGesture(!WebViewAutoPlayVideoConfig
                    .checkShouldAutoPlayVideo(new JSONObject(extraJson == null || extraJson.isEmpty() ? "{}" : extraJson), url));
        } catch (Exception e) {
            IMLogger.w("read autoPlayVideo error: " + e.getMessage());
        }
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                // Runs after every finished page load, not just the first one.
                WebViewUtil.injectJavaScript(view);
            }

            // The (int, String, String) form is the deprecated callback and the request form came
            // in API 23, so both reach ErrorPageUtils.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                ErrorPageUtils.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                ErrorPageUtils.onReceivedError(view, request, error);
            }
        });
        setContentView(mWebView);
        mWebView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // On the error page Back closes the activity even when there is history to go back to.
        if (mWebView.canGoBack() && !ErrorPageUtils.isErrorPageUrl(mWebView.getUrl())) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
