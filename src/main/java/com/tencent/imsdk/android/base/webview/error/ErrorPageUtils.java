/*
 * Turns WebView load failures into statistics events and, when configuration allows, sends the
 * view to a bundled asset error page whose query string describes the error. The view, request and
 * error arrive as plain Objects, and the nested wrappers call loadUrl, getUrl, isForMainFrame,
 * getDescription and getErrorCode on them by reflection, so any object exposing those public
 * methods works. Each wrapper falls back to "", false or 0 when the reflective call fails. The
 * request-based overload acts only from API 23 (M) up, and only for main-frame requests. The
 * code-and-description overload redirects only below M. Both skip the redirect when the failing
 * URL is already the error page.
 */
package com.tencent.imsdk.android.base.webview.error;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.tencent.imsdk.android.api.config.IMSDKConfig;
import com.tencent.imsdk.android.tools.DeviceUtils;
import com.tencent.imsdk.android.tools.SeqIdGenerator;
import com.tencent.imsdk.android.tools.log.IMLogger;

import java.lang.reflect.Method;

public class ErrorPageUtils {
    /**
     * Also serves as a prefix for recognising the error page, because built URLs append a query
     * string after it.
     */
    private static final String ERROR_PAGE_URL = "file:///android_asset/itop_webview_error.html";

    /**
     * Values are appended in a fixed order; for example, errCode 404 and desc "x" give
     * ERROR_PAGE_URL + "?errorCode=404&description=x&seqId=..." followed by brand and
     * systemVersion.
     */
    private static String buildErrorPageUrl(final int errCode, final String desc) {
        final StringBuilder url = new StringBuilder(ERROR_PAGE_URL);
        url.append("?errorCode=").append(errCode);
        url.append("&description=").append(desc);
        url.append("&seqId=").append(SeqIdGenerator.getInstance().getCurrentSeqId());
        url.append("&brand=").append(DeviceUtils.getBrand());
        url.append("&systemVersion=").append(DeviceUtils.getSysVersion());
        return url.toString();
    }

    public static boolean isErrorPageUrl(final String pageUrl) {
        // A prefix match, so the error page still counts when it carries any query string; null
        // gives false.
        return pageUrl != null && pageUrl.startsWith(ERROR_PAGE_URL);
    }

    /**
     * Reports every error it receives at any API level; only the redirect below is limited by
     * platform version.
     */
    public static void onReceivedError(final View webViewIns,
                                       final int errCode,
                                       final String desc,
                                       final String failingUrl) {
        IMLogger.d("onReceivedError: errorCode=" + errCode + ", description=" + desc
                + ", failingUrl=" + failingUrl);
        Context context = webViewIns.getContext();
        // With no context the statistic is skipped, but the redirect below still runs.
        if (context != null) {
            new WebViewErrorStat.Builder(context)
                    .setErrorCode(errCode)
                    .setPageUrl(failingUrl)
                    .setExtraInfo("{\"desc\":\"" + desc + "\"}")
                    .report();
        }
        // From M upward this overload only logs and reports; the redirect there comes from the
        // request-based overload.
        if (useCustomErrorPage() && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Skipping a failed error page prevents it from loading itself again in a loop.
            if (!failingUrl.startsWith(ERROR_PAGE_URL)) {
                // Load the customized error page.
                new WebViewWrapper(webViewIns).loadUrl(buildErrorPageUrl(errCode, desc));
            }
        }
    }

    private static boolean useCustomErrorPage() {
        // The same key is passed for both lookup arguments, and the default of true enables the
        // custom page when nothing is set.
        return IMSDKConfig.getOrMetaData("IMSDK_WEBVIEW_USE_CUSTOM_ERROR_PAGE",
                "IMSDK_WEBVIEW_USE_CUSTOM_ERROR_PAGE",
                true);
    }

    // Request and error are passed as Object and accessed by reflection.
    public static void onReceivedError(final View webViewIns,
                                       final Object webResRequestIns,
                                       final Object webResErrorIns) {
        // Logging happens at every level, even where the rest of the method does nothing.
        IMLogger.d("onReceivedError: request=" + webResRequestIns + ", error=" + webResErrorIns);

        // Below M this overload has no effect beyond the log line.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            WebResourceRequestWrapper request = new WebResourceRequestWrapper(webResRequestIns);
            WebResourceErrorWrapper error = new WebResourceErrorWrapper(webResErrorIns);
            String pageUrl = request.getUrl();
            int errCode = error.getErrorCode();
            String desc = error.getDescription();
            // Failures of sub-resources are ignored; only the main document triggers a report and
            // a redirect.
            if (request.isForMainFrame()) {
                Context context = webViewIns.getContext();
                if (context != null) {
                    new WebViewErrorStat.Builder(context)
                            .setErrorCode(errCode)
                            .setPageUrl(pageUrl)
                            .setExtraInfo("{\"desc\":\"" + desc + "\"}")
                            .report();
                }
                // No version check is needed here because this branch already requires M.
                if (useCustomErrorPage() && !pageUrl.startsWith(ERROR_PAGE_URL)) {
                    // Load the customized error page.
                    new WebViewWrapper(webViewIns).loadUrl(buildErrorPageUrl(errCode, desc));
                }
            }
        }
    }

    /**
     * Finds loadUrl(String) on the runtime class of the held object; any failure is logged and the
     * load is skipped.
     */
    private static class WebViewWrapper {
        private final Object mWebViewIns;

        WebViewWrapper(final Object webViewIns) {
            mWebViewIns = webViewIns;
        }

        void loadUrl(final String url) {
            Class clz = mWebViewIns.getClass();
            try {
                Method m = clz.getMethod("loadUrl", String.class);
                m.invoke(mWebViewIns, url);
            } catch (Exception e) {
                IMLogger.e("Reflect call loadUrl() error: " + e.getMessage());
            }
        }
    }

    private static class WebResourceRequestWrapper {
        private final Object mWebResRequestIns;

        WebResourceRequestWrapper(final Object request) {
            mWebResRequestIns = request;
        }

        String getUrl() {
            String url = "";
            Class clz = mWebResRequestIns.getClass();
            try {
                Method m = clz.getMethod("getUrl");
                // A null or non-Uri result throws inside the try, so the URL stays "".
                url = ((Uri)m.invoke(mWebResRequestIns)).toString();
            } catch (Exception e) {
                IMLogger.e("Reflect call getUrl() error: " + e.getMessage());
            }
            return url;
        }

        boolean isForMainFrame() {
            boolean isForMainFrame = false;
            Class clz = mWebResRequestIns.getClass();
            try {
                Method m = clz.getMethod("isForMainFrame");
                // Unboxes the Boolean result; a null result throws and leaves false, which skips
                // the request entirely.
                isForMainFrame = (boolean)m.invoke(mWebResRequestIns);
            } catch (Exception e) {
                IMLogger.e("Reflect call isForMainFrame() error: " + e.getMessage());
            }
            return isForMainFrame;
        }
    }

    /**
     * Reflective reads of the error object, with "" and 0 as fallbacks when a call fails.
     */
    private static class WebResourceErrorWrapper {
        private final Object mWebResErrorIns;

        WebResourceErrorWrapper(final Object error) {
            mWebResErrorIns = error;
        }

        String getDescription() {
            String description = "";
            Class clz = mWebResErrorIns.getClass();
            try {
                Method m = clz.getMethod("getDescription");
                // The result is cast to CharSequence before conversion, so a null result leaves
                // "".
                description = ((CharSequence)m.invoke(mWebResErrorIns)).toString();
            } catch (Exception e) {
                IMLogger.e("Reflect call getDescription() error: " + e.getMessage());
            }
            return description;
        }

        int getErrorCode() {
            int errCode = 0;
            Class clz = mWebResErrorIns.getClass();
            try {
                Method m = clz.getMethod("getErrorCode");
                errCode = (int)m.invoke(mWebResErrorIns);
            } catch (Exception e) {
                IMLogger.e("Reflect call getErrorCode() error: " + e.getMessage());
            }
            return errCode;
        }
    }

}
