/*
 * Supplies device, app and locale facts for requests, and keeps two ids in private
 * SharedPreferences: an install id made once per app data, and the ugid from the last accepted
 * login. All preference access goes through the application context, so any Context can be passed.
 */
package com.tencent.imsdk.android.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.tencent.imsdk.android.api.config.IMSDKConfig;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class DeviceUtils {
    private static final String PREFS = "imsdk_device";
    private static final String KEY_INSTALL_ID = "install_id";
    private static final String KEY_UGID = "ugid";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void setInstallId(Context context, String installId) {
        // apply writes to disk in the background, while reads in this process see the new value at
        // once.
        prefs(context).edit().putString(KEY_INSTALL_ID, installId).apply();
    }

    /** The SDK's id of this installation, made on first use. */
    public static String getInstallId(Context context) {
        String id = prefs(context).getString(KEY_INSTALL_ID, null);
        // The first call makes a random UUID and saves it; the id lasts until the app data is
        // cleared or setInstallId overwrites it.
        if (id == null) {
            id = UUID.randomUUID().toString();
            setInstallId(context, id);
        }
        return id;
    }

    /** The user id the IMSDK server gives at login (ugid), "" before any. */
    public static String getUgId(Context context) {
        return prefs(context).getString(KEY_UGID, "");
    }

    public static void setUgId(Context context, String ugid) {
        prefs(context).edit().putString(KEY_UGID, ugid).apply();
    }

    public static String getDeviceUuid(Context context) {
        // Returns the same value as getInstallId, not a hardware id.
        return getInstallId(context);
    }

    public static String getGameDeviceId(Context context) {
        // ANDROID_ID from system settings; on Android 8 and later the platform scopes it per app
        // signing key and user.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // On Android 11 and later, package visibility rules can make an installed app look
            // absent unless the manifest declares it.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to an empty string rather than throwing.
            return "";
        }
    }

    public static String getGameId() {
        // With no setting the id is "0".
        return String.valueOf(IMSDKConfig.getOrMetaData("IMSDK_GAME_ID", "IMSDK_GAME_ID", 0));
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getSysVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getNetworkTypeName(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No connectivity service or no active network gives "none"; otherwise the result is the
        // platform's type name, such as "WIFI" or "MOBILE".
        return info == null ? "none" : info.getTypeName();
    }
}
