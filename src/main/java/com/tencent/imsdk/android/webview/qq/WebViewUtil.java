/*
 * Helpers for pages shown in a WebView. One helper sets a JavaScript global so a page can detect
 * the native SDK, gated by a config switch. The other opens a URL in a named external browser app.
 * openInSpecificBrowser validates its inputs and reads the "browser" field from the extra JSON. It
 * maps chrome, edge or firefox to an app package, and openByPackage launches that app with an
 * explicit VIEW intent. Failures are logged and reported as false or skipped, never thrown to the
 * caller.
 */
package com.tencent.imsdk.android.webview.qq;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.tencent.imsdk.android.api.config.IMSDKConfig;
import com.tencent.imsdk.android.tools.log.IMLogger;

import org.json.JSONObject;

public class WebViewUtil {

    public static final String ITOP_JS_TAG = "iTOPJSTag";
    /**
     * The same string is passed as both lookup keys to IMSDKConfig.getOrMetaData.
     */
    private static final String IMSDK_SHOULD_ADD_JS_TAG = "IMSDK_WEB_VIEW_SHOULD_ADD_JS_TAG";

    private static final String CHROME = "chrome";
    private static final String EDGE = "edge";
    private static final String FIREFOX = "firefox";
    private static final String SAFARI = "safari";

    /**
     * These package names are set on the intent so that only that browser app can handle the link.
     */
    private static final String PACKAGE_CHROME = "com.android.chrome";
    private static final String PACKAGE_EDGE = "com.microsoft.emmx";
    private static final String PACKAGE_FIREFOX = "org.mozilla.firefox";

    /**
     * WebView 注入 JavaScript 代码
     *
     * @param webView WebView
     */
    public static void injectJavaScript(WebView webView) {
        if (webView == null) {
            return;
        }

        try {
            // If the switch cannot be read, shouldAddJsTag returns true, so injection still
            // happens.
            if (!shouldAddJsTag()) {
                return;
            }

            // The script runs asynchronously. The callback gets the script's result as JSON text,
            // here "1", the value of the assignment. Pages can test window.hasiTOPNativeHandler to
            // tell they run inside the native host.
            webView.evaluateJavascript(
                    "window.hasiTOPNativeHandler = 1;",
                    value -> IMLogger.i("injectJavaScript， JS execution result: " + value));
        } catch (Exception e) {
            IMLogger.e("injectJavaScript， error: " + e.getMessage());
        }
    }

    private static boolean openByPackage(
            Context context, Uri uri, String pkg, String browserName) {
        if (context == null) {
            return false;
        }

        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // startActivity from a non-Activity context, such as the application context, requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage(pkg);
            // resolveActivity returns null when the package is not installed or cannot handle this
            // URI. Checking first avoids an ActivityNotFoundException and yields false instead.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                return true;
            } else {
                IMLogger.w(browserName + " is not installed.");
                return false;
            }
        } catch (Exception e) {
            IMLogger.e("openByPackage， open error: " + e.getMessage());
            return false;
        }
    }

    /**
     * 使用浏览器打开链接
     *
     * @param context 上下文
     * @param url 要打开的链接
     * @param extraJson 额外参数
     * @return 是否打开成功
     */
    public static boolean openInSpecificBrowser(Context context, String url, String extraJson) {
        // Any missing input returns false without logging.
        if (url == null || url.isEmpty()) {
            return false;
        }

        if (extraJson == null || extraJson.isEmpty()) {
            return false;
        }

        if (context == null) {
            return false;
        }

        String browserName = "";
        try {
            JSONObject json = new JSONObject(extraJson);
            if (json.length() == 0) {
                return false;
            }
            if (!json.has("browser")) {
                return false;
            }

            // An empty "browser" value fails here, but surrounding spaces pass and are trimmed
            // later.
            browserName = json.optString("browser", "");
            if (browserName.isEmpty()) {
                return false;
            }
            IMLogger.i("openInSpecificBrowser， browserName: " + browserName);
        } catch (Exception e) {
            IMLogger.e("openInSpecificBrowser， extraJson parse error: " + e.getMessage());
            return false;
        }

        try {
            // Uri.parse does not validate. A malformed URL still reaches the intent, and
            // resolution decides the outcome.
            Uri uri = Uri.parse(url);
            // The name is normalised first, so " Chrome " becomes "chrome" and maps to
            // PACKAGE_CHROME. Any other name, including "safari", is logged and returns false.
            switch (browserName.toLowerCase().trim()) {
                case CHROME:
                    return openByPackage(context, uri, PACKAGE_CHROME, CHROME);
                case EDGE:
                    return openByPackage(context, uri, PACKAGE_EDGE, EDGE);
                case FIREFOX:
                    return openByPackage(context, uri, PACKAGE_FIREFOX, FIREFOX);
                default:
                    IMLogger.e("Unsupported browser" + browserName + ", cannot open");
                    return false;
            }
        } catch (Exception e) {
            IMLogger.e("openInSpecificBrowser， open error: " + e.getMessage());
            return false;
        }
    }

    /**
     * WebView 能否注入 JavaScript 代码
     *
     * @return 是否注入
     */
    public static boolean shouldAddJsTag() {
        try {
            // Only the value 1 enables injection; 0 or any other number disables it.
            int shouldAddiTOPJsTag =
                    IMSDKConfig.getOrMetaData(
                            IMSDK_SHOULD_ADD_JS_TAG, IMSDK_SHOULD_ADD_JS_TAG, 1);
            IMLogger.i("shouldAddiTOPJsTag: " + (1 == shouldAddiTOPJsTag ? true : false));
            return shouldAddiTOPJsTag == 1;
        } catch (Exception e) {
            IMLogger.e("shouldAddJsTag， open error: " + e.getMessage());
            // On a read error this defaults to true, so injection goes ahead.
            return true;
        }
    }
}
