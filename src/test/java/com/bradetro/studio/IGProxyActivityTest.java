/*
 * Drives the link-proxy activity with deep links. Only a URL whose MD5 appears in the launch
 * data's vals list may open the web view, and the launch data's params are added to it as a query
 * string. An unlisted URL must start nothing. The started intent is read from the game activity's
 * shadow.
 */
package com.bradetro.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.tencent.imsdk.ImsdkTestSupport;
import com.tencent.imsdk.android.api.webview.IMSDKWebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;

@RunWith(RobolectricTestRunner.class)
public class IGProxyActivityTest {

    private static final String LISTED = "https://event.service.example/page";

    @Test
    public void aListedUrlOpensInTheWebViewAndAnUnlistedOneOpensNothing() throws Exception {
        Activity game = ImsdkTestSupport.startGameWithoutServer();
        // Gives the lowercase hex MD5 of the listed URL. BigInteger(1, ...) reads the digest as
        // positive and %032x pads leading zeros, so the string always has 32 digits.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(LISTED.getBytes())));
        IGProxyActivity.setLaunchData("{\"ops\":[],\"params\":{\"lang\":\"en\"},\"extra\":{},\"vals\":[\"" + md5 + "\"]}");

        // The unlisted URL is checked first, so the null below can't be masked by the intent the
        // listed URL starts.
        open("https://event.service.example/other");
        assertNull(shadowOf(game).getNextStartedActivity());

        open(LISTED);
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(IMSDKWebViewActivity.class.getName(), started.getComponent().getClassName());
        // The params object {lang: en} becomes ?lang=en appended to the listed URL.
        assertEquals(LISTED + "?lang=en", started.getStringExtra("url"));
    }

    private static void open(String url) throws Exception {
        // The target URL is encoded so that its own ? and / stay inside the src parameter instead
        // of splitting the link.
        Uri link = Uri.parse("igproxy1://skip.ig?op=wv&src=" + URLEncoder.encode(url, "UTF-8"));
        Robolectric.buildActivity(IGProxyActivity.class, new Intent(Intent.ACTION_VIEW, link)).create();
    }
}
