// Stand-in for the VK SDK (com.vk:android-sdk-core, not on Maven Central): a device with no VK account
// signed in, so a login fails.
package com.vk.api.sdk.auth;

public class VKAuthenticationResult {
    private final String mAccessToken;

    public VKAuthenticationResult(String accessToken) {
        mAccessToken = accessToken;
    }

    public boolean isSuccess() {
        return mAccessToken != null;
    }
}
