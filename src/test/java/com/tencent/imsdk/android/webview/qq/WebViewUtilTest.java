/*
 * Checks, on the game activity under Robolectric, that WebViewUtil.openInSpecificBrowser starts a
 * VIEW intent for the URL aimed at the browser named in its JSON option. It also checks that
 * nothing is started for a browser with no installed package or for an empty option.
 * installBrowser makes one package resolvable for exactly that intent, so only that package counts
 * as installed.
 */
package com.tencent.imsdk.android.webview.qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.tencent.imsdk.ImsdkTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewUtilTest {
    private static final String URL = "https://news.service.example/article";
    private Activity game;

    @Before
    public void setUp() throws Exception {
        game = ImsdkTestSupport.startGame();
    }

    /** A browser app that opens https links. */
    private void installBrowser(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Browser";
        // Keyed to the VIEW intent of URL limited to pkg, so a lookup for any other package or
        // link finds nothing.
        shadowOf(game.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)).setPackage(pkg), info);
    }

    @Test
    public void opensTheNamedBrowser() {
        installBrowser("org.mozilla.firefox");
        // The padded, capitalised name must still select the installed org.mozilla.firefox
        // package.
        assertTrue(WebViewUtil.openInSpecificBrowser(game, URL, "{\"browser\":\" Firefox \"}"));
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("org.mozilla.firefox", started.getPackage());
        assertEquals(URL, started.getDataString());
    }

    @Test
    public void missingOrUnknownBrowserOpensNothing() {
        assertFalse(WebViewUtil.openInSpecificBrowser(game, URL, "{\"browser\":\"chrome\"}"));
        assertFalse(WebViewUtil.openInSpecificBrowser(game, URL, "{\"browser\":\"safari\"}"));
        assertFalse(WebViewUtil.openInSpecificBrowser(game, URL, ""));
        // None of the three refused calls may have started an activity.
        assertNull(shadowOf(game).getNextStartedActivity());
    }
}
