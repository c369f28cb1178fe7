// Stand-in for Google Play Games Services v2 (play-services-games-v2, not on Maven Central): a device
// whose Play Games account is signed out unless a test signs it in (PlayGames.signIn).
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class GamesSignInClient {
    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(PlayGames.sPlayer != null));
    }

    /** The sign-in screen: with no account signed in on the device, the user leaves it unauthenticated. */
    public Task<AuthenticationResult> signIn() {
        return isAuthenticated();
    }

    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        if (PlayGames.sPlayer == null) {
            return Tasks.forException(new IllegalStateException("not signed in"));
        }
        // Ignores both arguments and answers a random UUID, where Play Games returns a server auth
        // code.
        return Tasks.forResult(UUID.randomUUID().toString());
    }
}
