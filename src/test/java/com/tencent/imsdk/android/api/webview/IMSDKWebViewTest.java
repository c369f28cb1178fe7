/*
 * Checks that IMSDKWebView.openURL from the game starts IMSDKWebViewActivity, and that the
 * activity, once built from that Intent, loads the given URL in its WebView.
 */
package com.tencent.imsdk.android.api.webview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.tencent.imsdk.ImsdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IMSDKWebViewTest {

    @Test
    public void openUrlShowsItInTheSdksWebView() throws Exception {
        Activity game = ImsdkTestSupport.startGame();
        // The two flags and the JSON options are passed only so the call can be made; the URL is
        // the only thing checked afterwards.
        IMSDKWebView.openURL("https://news.service.example/?a=1", true, false, "{}");

        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(IMSDKWebViewActivity.class.getName(), started.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(IMSDKWebViewActivity.class, started).setup().get();
        // The WebView is expected as the first child of the content frame, so a layout that wraps
        // it would need this lookup changed.
        WebView webView = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://news.service.example/?a=1", shadowOf(webView).getLastLoadedUrl());
    }
}
