// Stand-in for the TikTok Open SDK (its own repository, not on Maven Central): authorize sends the user to
// the TikTok app, whose answer comes back as the redirect intent; without the app nothing is signed in.
package com.tiktok.open.sdk.auth;

public class AuthRequest {
    private final String mClientKey;
    private final String mScope;
    private final String mRedirectUri;
    private final String mCodeVerifier;

    /**
     * autoAuthDisabled, state and language are dropped here, while the SDK's AuthRequest keeps
     * them as properties.
     */
    public AuthRequest(String clientKey, String scope, String redirectUri, String codeVerifier,
            boolean autoAuthDisabled, String state, String language) {
        mClientKey = clientKey;
        mScope = scope;
        mRedirectUri = redirectUri;
        mCodeVerifier = codeVerifier;
    }

    public String getClientKey() {
        return mClientKey;
    }

    public String getScope() {
        return mScope;
    }

    public String getRedirectUri() {
        return mRedirectUri;
    }

    public String getCodeVerifier() {
        return mCodeVerifier;
    }
}
