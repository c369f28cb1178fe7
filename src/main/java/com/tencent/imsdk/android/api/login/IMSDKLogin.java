/*
 * Keeps the current login result in one volatile field, so a result set on one thread is seen at
 * once by readers on others. getCurrentChannel returns an empty channel when no one is logged in.
 */
package com.tencent.imsdk.android.api.login;

/** The current login, set by the login core when the IMSDK server accepts a login. */
public class IMSDKLogin {
    private static volatile IMSDKLoginResult sLoginResult;

    /** Never null: without a login, code 10 (no login state). */
    public static IMSDKLoginResult getLoginResult() {
        IMSDKLoginResult result = sLoginResult;
        return result != null ? result : new IMSDKLoginResult(10, -1, "not logged in");
    }

    public static void setLoginResult(IMSDKLoginResult result) {
        sLoginResult = result;
    }

    public static String getCurrentChannel() {
        return getLoginResult().channel;
    }
}
