/*
 * Runs the TikTok channel login. login2Channel stores the caller's listener, adds the basic
 * user-info scope and checks that the TikTok app is installed. startTikTokLogin then registers
 * this object with the proxy activity, creates a PKCE code verifier and starts authorization. The
 * redirect returns through handleTikTokAuthResponse, which either reports an error result or
 * stores the auth code and sends the code, verifier, redirect URI and channel id to the listener.
 * Each notify or result clears both the listener and the proxy registration, so delivery happens
 * once; addExtraBindParams later reuses the stored code and verifier and then blanks them.
 */
package com.tencent.imsdk.android.login.tiktok;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tencent.imsdk.android.api.IMSDKResult;
import com.tencent.imsdk.android.api.config.IMSDKConfig;
import com.tencent.imsdk.android.api.login.IMSDKLoginResult;
import com.tencent.imsdk.android.base.IMSDKListener;
import com.tencent.imsdk.android.base.login.IMSDKLoginBase;
import com.tencent.imsdk.android.tools.T;
import com.tencent.imsdk.android.tools.log.IMLogger;
import com.tiktok.open.sdk.auth.AuthApi;
import com.tiktok.open.sdk.auth.AuthRequest;
import com.tiktok.open.sdk.auth.AuthResponse;
import com.tiktok.open.sdk.auth.utils.PKCEUtils;
import com.tiktok.open.sdk.core.appcheck.TikTokAppCheckUtil;

import java.util.List;
import java.util.Map;

public class TikTokLogin extends IMSDKLoginBase {
  private static final String CHANNEL = "TikTok";
  private static final int CHANNEL_ID = 47;
  /**
   * Set in login2Channel and nulled after its first onNotify or onResult, so any later callback
   * for the same attempt is dropped.
   */
  private IMSDKListener<Map<String, String>> mInnerListener;
  private static final String TIKTOK_USER_INFO_BASIC = "user.info.basic";
  // TikTok授权部分
  private static final String PARAM_AUTH_CODE = "auth_code";
  private static final String PARAM_REDIRECT_URI = "redirect_uri";
  private static final String PARAM_CODE_VERIFIER = "code_verifier";

  /**
   * Filled only on a successful redirect; the verifier is regenerated for each authorization
   * attempt.
   */
  private String mAuthCode = "";
  private String mCodeVerifier = "";

  public TikTokLogin(Context mCurCtx) {
    super(mCurCtx);
  }

  private static String clientKey() {
    return IMSDKConfig.getOrMetaData(
        "IMSDK_TIKTOK_CLIENT_KEY",
        "IMSDK_TIKTOK_CLIENT_KEY",
        "");
  }

  private static String redirectUri() {
    return IMSDKConfig.getOrMetaData(
        "IMSDK_TIKTOK_REDIRECT_URI",
        "IMSDK_TIKTOK_REDIRECT_URI",
        "");
  }

  private boolean isTikTokInstalled() {
    return TikTokAppCheckUtil.INSTANCE.isTikTokAppInstalled(mCurCtx);
  }

  private void clearLoginPluginData() {
    IMSDKTikTokProxyActivity.tiktokLogin = null;
  }

  /**
   * Drops the proxy registration first, so a second redirect intent cannot reach this object after
   * the listener has been used.
   */
  private void innerListenerOnNotify(Map<String, String> info) {
    // 删除缓存
    clearLoginPluginData();
    if (mInnerListener != null) {
      mInnerListener.onNotify(info);
      mInnerListener = null;
    }
  }

  private void innerListenerOnResult(IMSDKResult r) {
    // 删除缓存
    clearLoginPluginData();
    if (mInnerListener != null) {
      mInnerListener.onResult(r);
      mInnerListener = null;
    }
  }

  // 在登录完成后将需要的数据加入info中
  private void notifyLoginRequestData() {
    // Carries auth_code, code_verifier, redirect_uri and iChannel set to the channel id.
    Map<String, String> info = T.getSortableMap();
    putTikTokAuthData(info);
    info.put("iChannel", String.valueOf(CHANNEL_ID));

    innerListenerOnNotify(info);
  }

  private void putTikTokAuthData(Map<String, String> info) {
    info.put(PARAM_AUTH_CODE, mAuthCode);
    info.put(PARAM_CODE_VERIFIER, mCodeVerifier);
    info.put(PARAM_REDIRECT_URI, redirectUri());
  }

  @Override
  public void addExtraBindParams(Map<String, String> data) {
    // Fills the bind request with the same code, verifier and redirect URI as the login notify,
    // then blanks code and verifier so a repeated bind sends empty values.
    putTikTokAuthData(data);
    // 在拼装后清除数据，避免重复使用
    mAuthCode = "";
    mCodeVerifier = "";
  }

  private void startTikTokLogin(List<String> permissions) {
    // 用来处理IMSDKTikTokProxyActivity回调中的动态数据
    IMSDKTikTokProxyActivity.tiktokLogin = this;
    mAuthCode = "";
    // The verifier goes into the request and is kept for the data sent after success.
    mCodeVerifier = PKCEUtils.INSTANCE.generateCodeVerifier();
    AuthRequest request =
        new AuthRequest(
            clientKey(),
            TextUtils.join(",", permissions),
            redirectUri(),
            mCodeVerifier,
            false,
            null,
            null);
    AuthApi api = new AuthApi(T.mGlobalActivityUpToDate);
    // If authorize reports failure, the listener gets code 3 and the proxy registration is
    // cleared.
    if (!api.authorize(request, AuthApi.AuthMethod.TikTokApp)) {
      IMLogger.e("TikTok start authorize failed");
      innerListenerOnResult(new IMSDKResult(3, "TikTok start authorize failed"));
    }
  }

  // 这个方法用来处理TikTok登录后的回调数据
  public void handleTikTokAuthResponse(Intent intent) {
    // Parses the intent against the configured redirect URI; a null response is reported as code
    // 3.
    AuthResponse authResponse =
        new AuthApi(T.mGlobalActivityUpToDate).getAuthResponseFromIntent(intent, redirectUri());
    if (authResponse == null) {
      IMLogger.e("TikTok auth response is null");
      innerListenerOnResult(new IMSDKResult(3, "TikTok auth response is null"));
      return;
    }
    String authCode = authResponse.getAuthCode();
    // An empty code means an error: TikTok's code and description are forwarded, with fallback
    // text when the description is empty.
    if (T.ckIsEmpty(authCode)) {
      int tiktokErrorCode = authResponse.getErrorCode();
      String tiktokErrorCodeStr = authResponse.getAuthErrorDescription();

      if (T.ckIsEmpty(tiktokErrorCodeStr)) {
        tiktokErrorCodeStr = "TikTok unknown auth error";
      }

      int imsdkErrorCode = 9999;
      // TikTok codes -2 and -3 become IMSDK code 2; any other code, for example -1, keeps 9999.
      switch (tiktokErrorCode) {
        case -3:
        case -2:
          imsdkErrorCode = 2;
          break;
      }
      IMLogger.e(
          "TikTok auth response error, imsdkErrorCode = "
              + imsdkErrorCode
              + ", thirdErrorCode = "
              + tiktokErrorCode
              + ", thirdErrorMessage = "
              + tiktokErrorCodeStr);
      innerListenerOnResult(
          new IMSDKResult(imsdkErrorCode, tiktokErrorCode, tiktokErrorCodeStr));
      return;
    }
    // Kept for notifyLoginRequestData and a later addExtraBindParams.
    mAuthCode = authCode;
    notifyLoginRequestData();
  }

  @Override
  public int getChannelId() {
    return CHANNEL_ID;
  }

  @Override
  public boolean isChannelLogin() {
    return true;
  }

  @Override
  public IMSDKLoginResult modifyLoginResultAsChannel(IMSDKLoginResult loginResult) {
    return loginResult;
  }

  @Override
  public void login2Channel(
      LoginAction action,
      String configFromLua,
      IMSDKListener<Map<String, String>> listener,
      Object... params) {
    this.mInnerListener = listener;

    // The list is changed in place; for example ["video.list"] becomes
    // ["video.list","user.info.basic"], later joined with commas into the request scope.
    List<String> permissions = (List<String>) getPermissionListAndExtraJson(params).first;
    if (!permissions.contains(TIKTOK_USER_INFO_BASIC)) {
      permissions.add(TIKTOK_USER_INFO_BASIC);
    }
    IMLogger.d("TikTokLogin login2Channel, permissions = " + permissions);
    // 判断是否安装TikTok客户端
    if (!isTikTokInstalled()) {
      innerListenerOnResult(new IMSDKResult(15, "TikTok is not installed"));
      return;
    }
    startTikTokLogin(permissions);
  }
}
