/*
 * Gets and puts strings in one private preferences file, opened through AppUtil's context on every
 * call; getUserId reads user_id and gives empty when it is unset.
 */
package com.belmeno.mgpa.toolkit.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own SharedPreferences file.
 */
public class SharedPrefUtil {
    private static final String PREF_NAME = "mgpa_sdk";
    private static final String KEY_USER_ID = "user_id";

    private static SharedPreferences prefs() {
        return AppUtil.getAppContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static String get(String key, String def) {
        return prefs().getString(key, def);
    }

    public static void put(String key, String value) {
        // apply updates memory at once and saves to disk in the background.
        prefs().edit().putString(key, value).apply();
    }

    public static String getUserId() {
        return get(KEY_USER_ID, "");
    }
}
