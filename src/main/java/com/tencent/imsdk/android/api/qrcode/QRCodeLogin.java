/*
 * Implements a QR-code login channel that refuses direct channel login and refresh, and passes
 * login results through unchanged. Its own logout handles two cases: the account of the last
 * login, or another QR-code session saved in storage. For a stored session it builds request
 * parameters from the saved result and calls the server only when that result's return code is 1.
 * It then deletes the saved data.
 */
package com.tencent.imsdk.android.api.qrcode;

import android.content.Context;

import com.tencent.imsdk.android.api.IMSDKResult;
import com.tencent.imsdk.android.api.IMSDKResultListener;
import com.tencent.imsdk.android.api.login.IMSDKLoginResult;
import com.tencent.imsdk.android.api.login.LoginUtils;
import com.tencent.imsdk.android.base.IMSDKDB4Login;
import com.tencent.imsdk.android.base.IMSDKListener;
import com.tencent.imsdk.android.base.login.IMSDKLoginBase;
import com.tencent.imsdk.android.tools.T;
import com.tencent.imsdk.android.tools.log.IMLogger;

import java.util.Map;

public class QRCodeLogin extends IMSDKLoginBase {

    public QRCodeLogin(Context context){
       super(context);
    }

    public static final String CHANNEL_APPLE = "Apple";
    public static final String CHANNEL_GAME_CENTER = "GameCenter";

    public static final String[] IOS_CHANNELS = new String[] {CHANNEL_APPLE, CHANNEL_GAME_CENTER};

    @Override
    public String getSqlChannelKey() {
        return "";
    }

    @Override
    public int getChannelId() {
        // The id comes from mapping the channel name returned by getChannel() through LoginUtils.
        return LoginUtils.getIdByChannel(getChannel());
    }

    @Override
    public boolean isChannelLogin() {
        return true;
    }

    @Override
    public void login2Channel(LoginAction action, String lastLoginOpenId, IMSDKListener<Map<String, String>> listener, Object... args) {
        // 不支持扫码登录操作
        IMLogger.w("Login with QRCode channel is not supported, may logout first");
        // Fails at once through the listener with codes 7 and -1, and no login is attempted.
        listener.onResult(new IMSDKResult(
                7,
                -1,
                "Login with QRCode channel is not supported, may logout first"
        ));
    }


    @Override
    public void refreshLogin(IMSDKLoginResult lastLoginResult, IMSDKResultListener<IMSDKLoginResult> resultListener) {
        // 扫码登录无需实现本方法
        IMLogger.w("refreshLogin with QRCode channel is not supported");

        // Reports failure with codes 7 and -1 and leaves lastLoginResult untouched.
        resultListener.onResult(new IMSDKLoginResult(
                7,
                -1,
                "refreshLogin with QRCode channel is not supported"
        ));
    }

    @Override
    public IMSDKLoginResult modifyLoginResultAsChannel(IMSDKLoginResult src) {
        // 扫码登录 IMSDK 作为 channel 登录, 无需修改
        return src;
    }

    /**
     * An empty openId is rejected with codes 11 and 11 before storage is read.
     */
    public void logout(final String openId, final IMSDKResultListener<IMSDKResult> listener) {
        if (T.ckIsEmpty(openId)) {
            listener.onResult(new IMSDKResult(
                    11,
                    11,
                    "invalid openId"));
            return;
        }

        String curOpenID = IMSDKDB4Login.getLastLoginOpenId(mCurCtx);

        // 要登出的就是当前openId
        if (openId.equals(curOpenID)) {
            // The base class handles logout of the current account, and no saved QR-code data is
            // cleaned on this path.
            super.logout(listener);
            return;
        }

        IMSDKLoginResult loginResult = IMSDKDB4Login.getQRCodeLoginResult(mCurCtx, openId);

        if (null != loginResult) {
            Map<String, String> params = T.getSortableMap();

            fillParamsWithResult(loginResult, params);
            // Only a stored return code of 1 reaches the server. Any other code reports 10 and -1
            // locally.
            if (loginResult.imsdkRetCode == 1) {
                connectIMSDK("user/logout", params, listener);
                IMLogger.d("logout with callback by server");
            } else {
                IMLogger.w("logout without proper login state : " + loginResult.imsdkRetCode);

                listener.onResult(new IMSDKResult(10, -1));
            }
            // The saved data is removed on both branches, right after connectIMSDK is called,
            // which may be before its listener fires.
            IMSDKDB4Login.cleanSavedQRCodeLoginData(mCurCtx, openId);
        } else {
            IMLogger.w("logout with a non-existed openId : " + openId);
            // 找不到该openId
            listener.onResult(new IMSDKResult(10, -1));
        }
    }
}
