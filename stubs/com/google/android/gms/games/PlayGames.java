// Stand-in for Google Play Games Services v2 (play-services-games-v2, not on Maven Central): a device
// whose Play Games account is signed out unless a test signs it in (PlayGames.signIn).
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementsClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PlayGames {
    static Player sPlayer;
    static final List<Achievement> sAchievements = new ArrayList<>();

    /** The account on the device signs in as player, holding the game's achievements. */
    public static void signIn(Player player, Achievement... achievements) {
        sPlayer = player;
        sAchievements.clear();
        sAchievements.addAll(Arrays.asList(achievements));
    }

    public static void signOut() {
        sPlayer = null;
        sAchievements.clear();
    }

    public static Player currentPlayer() {
        return sPlayer;
    }

    public static List<Achievement> achievements() {
        return sAchievements;
    }

    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        return new PlayersClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        return new AchievementsClient();
    }
}
