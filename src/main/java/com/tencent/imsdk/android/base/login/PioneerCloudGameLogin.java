/*
 * Login channel for cloud-game sessions that takes a caller-chosen channel id and has no
 * credential step of its own; server results pass through unchanged.
 */
package com.tencent.imsdk.android.base.login;

import android.app.Activity;

import com.tencent.imsdk.android.api.IMSDKResult;
import com.tencent.imsdk.android.api.login.IMSDKLoginResult;
import com.tencent.imsdk.android.base.IMSDKListener;

import java.util.Map;

/** Cloud-game login: the cloud platform's URL carries the login, which goes straight to the IMSDK server. */
public class PioneerCloudGameLogin extends IMSDKLoginBase {
    private final int mChannel;

    public PioneerCloudGameLogin(Activity activity, int channel) {
        super(activity);
        mChannel = channel;
    }

    @Override
    public int getChannelId() {
        return mChannel;
    }

    @Override
    public boolean isChannelLogin() {
        return false;
    }

    @Override
    public void login2Channel(LoginAction action, String lastLoginOpenId,
            IMSDKListener<Map<String, String>> listener, Object... args) {
        // The channel step always fails at once with code 7 and never calls onNotify.
        listener.onResult(new IMSDKResult(7, -1, "cloud game login has no channel step"));
    }

    @Override
    public IMSDKLoginResult modifyLoginResultAsChannel(IMSDKLoginResult src) {
        // Server results are stored exactly as received.
        return src;
    }
}
