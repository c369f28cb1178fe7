/*
 * Tests ErrorPageUtils.onReceivedError with hand-built WebResourceRequest and WebResourceError
 * objects on a WebView in the started game. A main-frame failure loads the SDK's error page with
 * errorCode, description and a 16-character seqId in its query, and reports a webview_error to
 * /stat/report. A sub-resource failure, or a failure of the error page itself, loads nothing.
 */
package com.tencent.imsdk.android.base.webview.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.tencent.imsdk.ImsdkTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ErrorPageUtilsTest {
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        // startGame also points the SDK at the stub server, which receives the error report.
        webView = new WebView(ImsdkTestSupport.startGame());
    }

    /**
     * Only the URL and the main-frame flag vary; the rest return fixed values: a GET with no
     * headers, no redirect and no gesture.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    /**
     * A minimal error with just a code and a description, which is all the error page query is
     * built from here.
     */
    private static WebResourceError error(int code, String description) {
        return new WebResourceError() {
            public int getErrorCode() {
                return code;
            }

            public CharSequence getDescription() {
                return description;
            }
        };
    }

    @Test
    public void mainFrameFailureLoadsTheErrorPageAndReportsIt() throws Exception {
        // -2 and host_lookup go into the error page query unchanged, as the assertions below show.
        ErrorPageUtils.onReceivedError(webView, request("https://news.service.example/a", true), error(-2, "host_lookup"));

        String page = shadowOf(webView).getLastLoadedUrl();
        assertTrue(ErrorPageUtils.isErrorPageUrl(page));
        Uri uri = Uri.parse(page);
        assertEquals("-2", uri.getQueryParameter("errorCode"));
        assertEquals("host_lookup", uri.getQueryParameter("description"));
        // Only the length of seqId is fixed by the test; its content is not compared.
        assertEquals(16, uri.getQueryParameter("seqId").length());
        ImsdkTestSupport.awaitRequest("/stat/report", "type=webview_error");
        // The page URL is sent URL-encoded in the body, so ':' and '/' appear as %3A and %2F.
        ImsdkTestSupport.awaitRequest("/stat/report", "page_url=https%3A%2F%2Fnews.service.example%2Fa");
    }

    @Test
    public void subResourceAndErrorPageFailuresKeepThePage() {
        ErrorPageUtils.onReceivedError(webView, request("https://news.service.example/a.png", false), error(-2, "x"));
        // getLastLoadedUrl stays null, so a sub-resource failure triggers no load at all.
        assertNull(shadowOf(webView).getLastLoadedUrl());
        // The failing URL here is the error page's own asset, which is recognized and not
        // reloaded, so an error page that fails does not load itself again and again.
        ErrorPageUtils.onReceivedError(webView,
                request("file:///android_asset/itop_webview_error.html?errorCode=-2", true), error(-1, "y"));
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }
}
