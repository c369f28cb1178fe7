// Stand-in for the TikTok Open SDK (its own repository, not on Maven Central): authorize sends the user to
// the TikTok app, whose answer comes back as the redirect intent; without the app nothing is signed in.
package com.tiktok.open.sdk.auth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.tiktok.open.sdk.auth.utils.PKCEUtils;
import com.tiktok.open.sdk.core.appcheck.TikTokAppCheckUtil;

public class AuthApi {
    public enum AuthMethod {
        TikTokApp,
        ChromeTab
    }

    private final Activity mActivity;

    public AuthApi(Activity activity) {
        mActivity = activity;
    }

    /** Starts the authorize screen (in the TikTok app or a browser); false when it can't be started. */
    public boolean authorize(AuthRequest request, AuthMethod method) {
        if (mActivity == null) {
            return false;
        }
        String pkg = TikTokAppCheckUtil.INSTANCE.installedPackage(mActivity);
        if (method == AuthMethod.TikTokApp && pkg == null) {
            return false;
        }
        Uri uri = Uri.parse("https://www.tiktok.com/v2/auth/authorize/").buildUpon()
                .appendQueryParameter("client_key", request.getClientKey())
                .appendQueryParameter("scope", request.getScope())
                .appendQueryParameter("redirect_uri", request.getRedirectUri())
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("code_challenge", PKCEUtils.INSTANCE.generateCodeChallenge(request.getCodeVerifier()))
                .appendQueryParameter("code_challenge_method", "S256")
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (method == AuthMethod.TikTokApp) {
            intent.setPackage(pkg);
        }
        try {
            mActivity.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Reads the redirect (redirectUri?code=... or ?errCode=...&error_description=...); null for another intent. */
    public AuthResponse getAuthResponseFromIntent(Intent intent, String redirectUri) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null || redirectUri == null || redirectUri.isEmpty() || !data.toString().startsWith(redirectUri)) {
            return null;
        }
        String code = data.getQueryParameter("code");
        int errorCode = 0;
        if (code == null || code.isEmpty()) {
            try {
                errorCode = Integer.parseInt(data.getQueryParameter("errCode"));
            } catch (NumberFormatException e) {
                errorCode = -1;
            }
        }
        return new AuthResponse(code, errorCode, data.getQueryParameter("error_description"));
    }
}
