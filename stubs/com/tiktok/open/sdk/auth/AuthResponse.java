// Stand-in for the TikTok Open SDK (its own repository, not on Maven Central): authorize sends the user to
// the TikTok app, whose answer comes back as the redirect intent; without the app nothing is signed in.
package com.tiktok.open.sdk.auth;

public class AuthResponse {
    private final String mAuthCode;
    private final int mErrorCode;
    private final String mAuthErrorDescription;

    public AuthResponse(String authCode, int errorCode, String authErrorDescription) {
        mAuthCode = authCode;
        mErrorCode = errorCode;
        mAuthErrorDescription = authErrorDescription;
    }

    public String getAuthCode() {
        return mAuthCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getAuthErrorDescription() {
        return mAuthErrorDescription;
    }
}
