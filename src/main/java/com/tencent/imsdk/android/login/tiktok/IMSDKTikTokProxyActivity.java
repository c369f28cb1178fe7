/*
 * Receives the TikTok authorization redirect intent, passes it to the TikTokLogin registered in
 * the static field, and closes itself at once, both on first launch and when an intent is
 * delivered to an existing instance.
 */
package com.tencent.imsdk.android.login.tiktok;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.imsdk.android.tools.log.IMLogger;

public final class IMSDKTikTokProxyActivity extends Activity {
  /**
   * Set when authorization starts and cleared once a login result is delivered; while null,
   * incoming intents are logged and dropped.
   */
  public static TikTokLogin tiktokLogin = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    tryParseTikTokAuthDeepLink(getIntent());
    finish();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    tryParseTikTokAuthDeepLink(intent);
    finish();
  }

  private void tryParseTikTokAuthDeepLink(Intent intent) {
    if (intent == null) {
      IMLogger.e("IMSDKTikTokProxyActivity intent is null");
      return;
    }

    if (tiktokLogin == null) {
      IMLogger.e("IMSDKTikTokProxyActivity tiktokLogin is null");
      return;
    }
    // 调用TikTok流程中的返回方法，将intent传入
    tiktokLogin.handleTikTokAuthResponse(intent);
  }
}
