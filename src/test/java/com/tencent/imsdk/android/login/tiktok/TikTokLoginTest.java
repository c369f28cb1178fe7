/*
 * Runs TikTokLogin's login against an installed TikTok package and simulated redirects.
 * login2Channel starts the app's authorize Intent, and the answer arrives when the redirect URI is
 * delivered to IMSDKTikTokProxyActivity. A code becomes an onNotify map with auth_code, iChannel
 * 47, redirect_uri and a code_verifier; an error becomes an onResult with the error code as
 * thirdCode. Without the package the login answers 15, and after an answer the proxy drops its
 * login, so a late redirect is ignored.
 */
package com.tencent.imsdk.android.login.tiktok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.tencent.imsdk.ImsdkTestSupport;
import com.tencent.imsdk.android.api.IMSDKResult;
import com.tencent.imsdk.android.base.IMSDKListener;
import com.tencent.imsdk.android.base.login.IMSDKLoginBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TikTokLoginTest {
    private static final String REDIRECT = "https://imsdk.service.example/tiktok/auth";

    /**
     * Holds both kinds of answer in arrival order, IMSDKResult from onResult and maps from
     * onNotify, so the tests pick by index and cast.
     */
    private final List<Object> answers = new ArrayList<>();
    private final IMSDKListener<Map<String, String>> listener = new IMSDKListener<Map<String, String>>() {
        @Override
        public void onResult(IMSDKResult result) {
            answers.add(result);
        }

        @Override
        public void onNotify(Map<String, String> data) {
            answers.add(data);
        }
    };
    private Activity game;

    @Before
    public void setUp() throws Exception {
        game = ImsdkTestSupport.startGame();
    }

    private void installTikTok() {
        PackageInfo tiktok = new PackageInfo();
        // Installing just this package name is what turns the 15 answer into a started login, as
        // failuresAnswerTheirCodes shows.
        tiktok.packageName = "com.zhiliaoapp.musically";
        shadowOf(game.getPackageManager()).installPackage(tiktok);
    }

    /** The TikTok app answers with the redirect, which Android hands to the activity its filter names. */
    private void redirect(String query) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(REDIRECT + "?" + query));
        // Resolving first proves that the manifest's intent filter routes this redirect to the
        // proxy activity, not merely that the activity works when built directly.
        assertEquals(IMSDKTikTokProxyActivity.class.getName(),
                game.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // create() alone is enough, since the proxy handles the redirect while it is created.
        Robolectric.buildActivity(IMSDKTikTokProxyActivity.class, intent).create();
    }

    @Test
    public void loginAnswersTheAuthCodeFromTheRedirect() {
        installTikTok();
        List<String> scopes = new ArrayList<>();
        scopes.add("user.info.profile");
        // The caller's scope is sent first, followed by user.info.basic, as the scope assertion
        // below expects.
        new TikTokLogin(game).login2Channel(IMSDKLoginBase.LoginAction.LOGIN, "", listener, scopes);

        Intent authorize = shadowOf(game).getNextStartedActivity();
        // The authorize Intent is aimed at the installed package.
        assertEquals("com.zhiliaoapp.musically", authorize.getPackage());
        assertEquals("user.info.profile,user.info.basic", authorize.getData().getQueryParameter("scope"));
        assertEquals(REDIRECT, authorize.getData().getQueryParameter("redirect_uri"));

        redirect("code=auth-123&state=s");
        @SuppressWarnings("unchecked")
        Map<String, String> info = (Map<String, String>) answers.get(0);
        assertEquals("auth-123", info.get("auth_code"));
        assertEquals("47", info.get("iChannel"));
        assertEquals(REDIRECT, info.get("redirect_uri"));
        // The test supplies no verifier of its own, so only its presence is checked.
        assertFalse(info.get("code_verifier").isEmpty());
    }

    @Test
    public void failuresAnswerTheirCodes() {
        // Nothing is installed yet, so the login answers 15.
        new TikTokLogin(game).login2Channel(IMSDKLoginBase.LoginAction.LOGIN, "", listener);
        assertEquals(15, ((IMSDKResult) answers.get(0)).retCode);

        installTikTok();
        new TikTokLogin(game).login2Channel(IMSDKLoginBase.LoginAction.LOGIN, "", listener);
        // errCode -2 comes back as thirdCode under retCode 2.
        redirect("errCode=-2&error_description=canceled");
        IMSDKResult canceled = (IMSDKResult) answers.get(1);
        assertEquals(2, canceled.retCode);
        assertEquals(-2, canceled.thirdCode);

        // The login has already answered, so this redirect adds no answer and the proxy holds no
        // login afterwards.
        redirect("code=late");
        assertEquals(2, answers.size());
        assertTrue(IMSDKTikTokProxyActivity.tiktokLogin == null);
    }
}
