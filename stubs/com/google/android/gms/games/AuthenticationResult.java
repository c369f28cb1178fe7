// Stand-in for Google Play Games Services v2 (play-services-games-v2, not on Maven Central): a device
// whose Play Games account is signed out unless a test signs it in (PlayGames.signIn).
package com.google.android.gms.games;

public class AuthenticationResult {
    private final boolean mAuthenticated;

    public AuthenticationResult(boolean authenticated) {
        mAuthenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return mAuthenticated;
    }
}
