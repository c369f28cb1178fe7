// Stand-in for Google Play Games Services v2 (play-services-games-v2, not on Maven Central): a device
// whose Play Games account is signed out unless a test signs it in (PlayGames.signIn).
package com.google.android.gms.games;

/**
 * Player is a class with a public constructor here, while in Play Games it is an interface.
 */
public class Player {
    private final String mDisplayName;
    private final String mPlayerId;

    public Player(String displayName, String playerId) {
        mDisplayName = displayName;
        mPlayerId = playerId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getPlayerId() {
        return mPlayerId;
    }

    @Override
    public String toString() {
        return "Player{" + mDisplayName + ", " + mPlayerId + "}";
    }
}
