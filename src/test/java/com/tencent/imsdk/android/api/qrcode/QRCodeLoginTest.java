/*
 * Tests QRCodeLogin.logout against login rows written straight into the SDK's QR-code login table.
 * A stored row with ret 1 leads to a POST to /user/logout carrying its openid and token, a result
 * code of 1, and removal of the row. An empty openid answers 11 and an unknown one 10. A stored
 * row with another ret answers 10 and is deleted without any server request.
 */
package com.tencent.imsdk.android.api.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.tencent.imsdk.ImsdkTestSupport;
import com.tencent.imsdk.android.api.IMSDKResult;
import com.tencent.imsdk.android.base.IMSDKDB4Login;
import com.tencent.imsdk.android.base.LoginDBHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class QRCodeLoginTest {
    private final BlockingQueue<IMSDKResult> results = new ArrayBlockingQueue<>(4);
    private Activity game;

    @Before
    public void setUp() throws Exception {
        game = ImsdkTestSupport.startGame();
    }

    /** A login another device made by scanning, as the QR-code login stored it. */
    private void store(String openId, int ret) {
        // Goes through LoginDBHelper so the row lands in the same database the SDK reads.
        SQLiteDatabase db = new LoginDBHelper(game).getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("openid", openId);
        row.put("channel", "Apple");
        // The metadata JSON is the stored login result; its token, such as tok-other-openid, is
        // what logout must send.
        row.put("metadata", "{\"ret\":" + ret + ",\"openid\":\"" + openId + "\",\"token\":\"tok-" + openId + "\",\"channelid\":15}");
        db.insert(LoginDBHelper.TABLE_QR_CODE_LOGIN_INFO, null, row);
        db.close();
    }

    @Test
    public void logoutOfAnotherOpenIdPostsToTheServerAndDeletesTheRow() throws Exception {
        store("other-openid", 1);
        new QRCodeLogin(game).logout("other-openid", results::add);

        // retCode 1 means the server logout succeeded, and polling allows the answer to arrive
        // after the call returns.
        assertEquals(1, results.poll(10, TimeUnit.SECONDS).retCode);
        StubServer.Request request = ImsdkTestSupport.awaitRequest("/user/logout", "openid=other-openid");
        assertEquals("POST", request.method);
        assertTrue(request.body.contains("token=tok-other-openid"));
        // The row is gone after the logout, so a second logout of this openid would find nothing
        // stored.
        assertNull(IMSDKDB4Login.getQRCodeLoginResult(game, "other-openid"));
    }

    @Test
    public void logoutWithoutAProperLoginAnswersLocally() throws Exception {
        // take() has no timeout, so a missing answer would make the test hang rather than fail.
        new QRCodeLogin(game).logout("", results::add);
        assertEquals(11, results.take().retCode);
        new QRCodeLogin(game).logout("unknown-openid", results::add);
        assertEquals(10, results.take().retCode);

        // ret 5 marks a stored login that did not succeed; such a row is answered with 10 and
        // deleted locally.
        store("failed-openid", 5);
        new QRCodeLogin(game).logout("failed-openid", results::add);
        assertEquals(10, results.take().retCode);
        assertNull(IMSDKDB4Login.getQRCodeLoginResult(game, "failed-openid"));
        // startGame cleared the stub's requests, so any /user/logout request listed here could
        // only come from this test.
        assertTrue(StubServer.start().requests().stream().noneMatch(r -> r.path.equals("/user/logout")));
    }
}
