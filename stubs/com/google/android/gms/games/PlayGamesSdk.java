// Stand-in for Google Play Games Services v2 (play-services-games-v2, not on Maven Central): a device
// whose Play Games account is signed out unless a test signs it in (PlayGames.signIn).
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    /** The stand-in keeps its account state in PlayGames, so there is nothing to set up. */
    public static void initialize(Context context) {
    }
}
