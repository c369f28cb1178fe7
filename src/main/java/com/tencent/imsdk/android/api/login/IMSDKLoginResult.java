/*
 * Builds a login result from the server's JSON and keeps the raw JSON as retExtraJson, so fields
 * not read here are still available.
 */
package com.tencent.imsdk.android.api.login;

import com.tencent.imsdk.android.api.IMSDKResult;

import org.json.JSONObject;

/** A login as the IMSDK server answers it (and as it is stored). */
public class IMSDKLoginResult extends IMSDKResult {
    public int imsdkRetCode;
    public String openId = "";
    public String token = "";
    public int channelId;
    public String channel = "";
    public String channelUserId = "";

    public IMSDKLoginResult(int retCode, int thirdCode, String thirdMsg) {
        super(retCode, thirdCode, thirdMsg);
        // Copies retCode into imsdkRetCode, so the two start out equal.
        imsdkRetCode = retCode;
    }

    /** Reads the server's JSON: ret, thirdcode, msg, openid, token, channel, channelid, channel_userid. */
    public static IMSDKLoginResult fromJson(String json) throws org.json.JSONException {
        JSONObject o = new JSONObject(json);
        // ret is required, and a missing ret throws JSONException; every other key falls back to 0
        // or an empty string.
        IMSDKLoginResult r = new IMSDKLoginResult(o.getInt("ret"), o.optInt("thirdcode"), o.optString("msg"));
        r.openId = o.optString("openid");
        r.token = o.optString("token");
        r.channel = o.optString("channel");
        r.channelId = o.optInt("channelid");
        r.channelUserId = o.optString("channel_userid");
        r.retExtraJson = json;
        return r;
    }
}
