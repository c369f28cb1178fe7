/*
 * Exercises GoogleExtend's Play Games calls with Google Play services reported as available
 * through a Robolectric shadow, and with PlayGames signed in or out per test. Each call answers
 * through a listener into a list, and last() idles the main looper before reading so that answers
 * posted there are delivered first. Covers sign-in answers, init through IMSDKProxyActivity,
 * loading and unlocking achievements, and the IMSDK_ENABLE_PGS switch.
 */
package com.tencent.imsdk.android.extend.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.tencent.imsdk.ImsdkTestSupport;
import com.tencent.imsdk.android.api.IMSDKResult;
import com.tencent.imsdk.android.base.IMSDKProxyActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleExtendTest.DeviceWithPlayServices.class,
        instrumentedPackages = "com.google.android.gms.common.GoogleApiAvailability")
public class GoogleExtendTest {

    /** The device has Google Play services. */
    @Implements(GoogleApiAvailability.class)
    public static class DeviceWithPlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    private final List<IMSDKResult> results = new ArrayList<>();
    private Activity game;

    @Before
    public void setUp() throws Exception {
        // Signing out first keeps a player signed in by an earlier test from carrying over.
        PlayGames.signOut();
        // A class with its own shadows runs in a separate sandbox, so the game starts without the
        // stub server.
        game = ImsdkTestSupport.startGameWithoutServer();
    }

    private IMSDKResult last() {
        // Answers reach the list once the main looper runs; the list keeps every answer, so only
        // the newest one is read.
        ImsdkTestSupport.idleMain();
        return results.get(results.size() - 1);
    }

    @Test
    public void signInSignedOutAnswersNotAuthenticated() {
        GoogleExtend.signIn(results::add);
        IMSDKResult result = last();
        assertEquals(1, result.retCode);
        // With no player signed in, the call still returns retCode 1, but with thirdCode 10 and no
        // extra JSON.
        assertEquals(10, result.thirdCode);
        assertNull(result.retExtraJson);
    }

    @Test
    public void initChecksTheSignInFromTheProxyActivity() throws Exception {
        PlayGames.signIn(new Player("Ann", "player-1"));
        GoogleExtend.initPlayGamesSdk(results::add);
        // Init starts IMSDKProxyActivity; creating it runs the sign-in check, and it then finishes
        // at once.
        Intent proxy = shadowOf(game).getNextStartedActivity();
        assertTrue(Robolectric.buildActivity(IMSDKProxyActivity.class, proxy).create().get().isFinishing());
        assertEquals("player-1", new JSONObject(last().retExtraJson).getString("playerId"));
    }

    @Test
    public void signInAnswersThePlayer() throws Exception {
        PlayGames.signIn(new Player("Ann", "player-1"));
        GoogleExtend.signIn(results::add);
        JSONObject player = new JSONObject(last().retExtraJson);
        assertEquals("Ann", player.getString("playerName"));
        assertEquals("player-1", player.getString("playerId"));
    }

    @Test
    public void unlockedAchievementListsUnlocked() throws Exception {
        // Two achievements come with the player, one standard and one incremental.
        PlayGames.signIn(new Player("Ann", "player-1"),
                new Achievement("ach-1", "First win", "Win once", Achievement.TYPE_STANDARD, 0, 50),
                new Achievement("ach-2", "Ten wins", "Win ten times", Achievement.TYPE_INCREMENTAL, 10, 100));
        GoogleExtend.signIn(results::add);
        assertEquals(1, last().retCode);
        GoogleExtend.loadAchievement(results::add);
        JSONArray before = new JSONArray(last().retExtraJson);
        assertEquals(2, before.length());
        // Before any unlock, the standard achievement is reported as STATE_REVEALED.
        assertEquals(Achievement.STATE_REVEALED, before.getJSONObject(0).getInt("state"));
        // totalStep 10 comes from the incremental achievement's fifth constructor argument.
        assertEquals(10, before.getJSONObject(1).getInt("totalStep"));

        GoogleExtend.unlockAchievement("ach-1", results::add);
        assertEquals(1, last().retCode);
        // Loading again after the unlock must report the new state for ach-1.
        GoogleExtend.loadAchievement(results::add);
        JSONArray after = new JSONArray(last().retExtraJson);
        assertEquals("ach-1", after.getJSONObject(0).getString("id"));
        assertEquals(Achievement.STATE_UNLOCKED, after.getJSONObject(0).getInt("state"));
    }

    @Test
    public void disabledByConfigFailsWith13() {
        // The switch is set after startup, so this test needs GoogleExtend to read it when each
        // call is made.
        ImsdkTestSupport.setMetaData("IMSDK_ENABLE_PGS", false);
        GoogleExtend.increaseAchievement("ach-2", 1, results::add);
        // No player is signed in here, yet the answer is 13 rather than the not-signed-in answer,
        // so the disable check comes first.
        assertEquals(13, last().retCode);
    }
}
