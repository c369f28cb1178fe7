/*
 * A content provider that serves no data and exists to run startup code when Android creates it.
 * attachInfo rejects a provider declared with the fixed default authority and otherwise registers
 * normally. onCreate then initializes IMSDKConfig from the context and, if GoogleExtend reports
 * Play Games enabled, initializes the Play Games SDK. All query and change methods are inert
 * stubs.
 */
package com.tencent.imsdk.android.extend.google;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.games.PlayGamesSdk;
import com.tencent.imsdk.android.api.config.IMSDKConfig;
import com.tencent.imsdk.android.tools.log.IMLogger;

public class IMSDKPlayGamesInitProvider extends ContentProvider {
  public void attachInfo(Context context, ProviderInfo providerInfo) {
    Preconditions.checkNotNull(providerInfo, "IMSDKPlayGamesInitProvider ProviderInfo cannot be null.");
    // A manifest whose authority was not made app-specific still has this literal value, and
    // provider setup fails here instead of continuing.
    if ("com.google.android.gms.games.playgamesinitprovider".equals(providerInfo.authority)) {
      throw new IllegalStateException("Incorrect provider authority in manifest. Most likely due to a missing applicationId variable in application's build.gradle.");
    } else {
      super.attachInfo(context, providerInfo);
    }
  }

  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  public String getType(Uri uri) {
    // Returns an empty string rather than null for every URI.
    return "";
  }

  public Uri insert(Uri uri, ContentValues values) {
    return null;
  }

  public boolean onCreate() {
    try {
      Context context = this.getContext();
      // Without a context nothing is initialized and only an error is logged.
      if (context == null) {
        IMLogger.e("No Context available. Please manually invoke PlayGamesSdk.initialize().");
      } else {
        IMSDKConfig.initializeByContext(context);
        if (GoogleExtend.isPlayGamesEnabled()) {
          PlayGamesSdk.initialize(context);
        }
      }
    } catch (Throwable e) {
      // Catching Throwable means any failure, including Errors, is reduced to a warning with the
      // class name, and startup continues.
      IMLogger.w("init PlayGamesSdk failed: " + e.getClass().getSimpleName());
    }

    // Returns false whether or not initialization succeeded.
    return false;
  }

  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return null;
  }

  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
