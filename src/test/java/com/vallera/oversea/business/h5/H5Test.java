/*
 * Checks H5 page handling under Robolectric. UrlFactory maps page kinds to handler classes, and
 * MJsBridge, bound to a WebView in a started Activity, acts on JSON messages posted as if from the
 * page. A close message, sent directly or wrapped in jsCallNative's content, must finish the
 * activity once the main looper has run. openURLInAndroidBrower must start a VIEW intent only for
 * http links.
 */
package com.vallera.oversea.business.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.vallera.oversea.business.h5.url.H5Mall;
import com.vallera.oversea.business.h5.url.H5Pay;
import com.vallera.oversea.business.h5.url.UrlFactory;
import com.vallera.oversea.business.h5.webview.MJsBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class H5Test {
    private Activity activity;
    private MJsBridge bridge;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = new WebView(activity);
        activity.setContentView(webView);
        bridge = new MJsBridge(activity, webView);
    }

    @Test
    public void urlFactoryPicksTheHandlerOfEachPageKind() {
        assertTrue(UrlFactory.create("h5_mall") instanceof H5Mall);
        assertTrue(UrlFactory.create("os_web") instanceof H5Pay);
        // Kinds with no handler give null rather than a default.
        assertNull(UrlFactory.create("unknown"));
    }

    @Test
    public void closeFinishesTheActivityAfterTheCallback() {
        bridge.postMessage("{\"action\":\"close\"}");
        // The close takes effect only after the main looper runs, so virtual time is advanced 200
        // ms before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void jsCallNativeCloseFinishesTheActivity() {
        // content is itself a JSON string holding a close message, escaped once more inside the
        // outer JSON.
        bridge.postMessage("{\"action\":\"jsCallNative\",\"content\":\"{\\\"action\\\":\\\"close\\\"}\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void onlyHttpUrlsOpenInTheBrowser() {
        // A file: URL must be refused without starting anything.
        bridge.postMessage("{\"action\":\"openURLInAndroidBrower\",\"content\":\"file:///data/pay.html\"}");
        assertNull(shadowOf(activity).getNextStartedActivity());

        bridge.postMessage("{\"action\":\"openURLInAndroidBrower\",\"content\":\"http://shop.service.example/pay\"}");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://shop.service.example/pay", started.getDataString());
    }
}
