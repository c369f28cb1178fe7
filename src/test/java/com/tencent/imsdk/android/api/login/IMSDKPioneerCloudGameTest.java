/*
 * Checks IMSDKPioneerCloudGame.handleCloudGameLogin, which reads a CLOUD_GAME_URL from a JSON
 * extra. Without a cgsource query parameter it returns false, leaves the install id alone and
 * calls no listener. With one it returns true, logs in at the stub server with the URL's channel
 * and device id, and replaces the install id with the did value.
 */
package com.tencent.imsdk.android.api.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tencent.imsdk.ImsdkTestSupport;
import com.tencent.imsdk.android.tools.DeviceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class IMSDKPioneerCloudGameTest {
    /**
     * A blocking queue lets the test wait up to 10 s for an answer that may come later than the
     * call itself.
     */
    private final BlockingQueue<IMSDKLoginResult> results = new ArrayBlockingQueue<>(4);
    private Activity game;

    @Before
    public void setUp() throws Exception {
        game = ImsdkTestSupport.startGame();
    }

    /**
     * Wraps the query in a CLOUD_GAME_URL JSON field, so each test varies only the URL's
     * parameters.
     */
    private static String extra(String query) {
        return "{\"CLOUD_GAME_URL\":\"https://cloud.service.example/play?" + query + "\"}";
    }

    @Test
    public void cloudGameUrlWithoutCgsourceDeclines() {
        String installId = DeviceUtils.getInstallId(game);
        assertFalse(IMSDKPioneerCloudGame.handleCloudGameLogin(extra("channelid=4&did=cloud-did"), results::add));
        // An extra with no URL at all is declined the same way.
        assertFalse(IMSDKPioneerCloudGame.handleCloudGameLogin("{}", results::add));
        assertEquals(installId, DeviceUtils.getInstallId(game));
        assertTrue(results.isEmpty());
    }

    @Test
    public void cloudGameUrlLogsInAtTheServer() throws Exception {
        assertTrue(IMSDKPioneerCloudGame.handleCloudGameLogin(extra("cgsource=pioneer&channelid=4&did=cloud-did"), results::add));

        IMSDKLoginResult result = results.poll(10, TimeUnit.SECONDS);
        // Code 1 is the answer for this successful login, and the stored login result carries the
        // openid the server returned.
        assertEquals(1, result.imsdkRetCode);
        assertEquals("cg-openid", IMSDKLogin.getLoginResult().openId);
        assertEquals("cloud-did", DeviceUtils.getInstallId(game));
        // channelid=4 from the URL reaches the server as iChannel=4, while cgsource and did are
        // passed through under their own names.
        StubServer.Request request = ImsdkTestSupport.awaitRequest("/user/login", "iChannel=4");
        assertTrue(request.body.contains("cgsource=pioneer"));
        assertTrue(request.body.contains("did=cloud-did"));
    }
}
