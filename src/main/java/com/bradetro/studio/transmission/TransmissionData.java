/*
 * Two boolean flags live in the private "transmission_data" preferences file and read false until
 * set. The setters write with commit, so they block until the file is written and answer whether
 * that succeeded. getAppVersionCode reads the package's version code and answers 0 when the lookup
 * fails.
 */
package com.bradetro.studio.transmission;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

/**
 * Flags of the side-load copies (obb_file_copied, pak_file_copies), kept in SharedPreferences, and
 * the app's version code that names the OBB file.
 */
public class TransmissionData {
    private static final String PREFS_NAME = "transmission_data";
    private static final String KEY_OBB_FILE_COPIED = "obb_file_copied";
    private static final String KEY_PAK_FILE_COPIES = "pak_file_copies";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getObbFileCopied(Context context) {
        return prefs(context).getBoolean(KEY_OBB_FILE_COPIED, false);
    }

    public static boolean setObbFileCopied(Context context, boolean copied) {
        return prefs(context).edit().putBoolean(KEY_OBB_FILE_COPIED, copied).commit();
    }

    public static boolean getPakFileCopies(Context context) {
        return prefs(context).getBoolean(KEY_PAK_FILE_COPIES, false);
    }

    public static boolean setPakFileCopies(Context context, boolean copies) {
        return prefs(context).edit().putBoolean(KEY_PAK_FILE_COPIES, copies).commit();
    }

    public static int getAppVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // From API 28 (P) getLongVersionCode is used; its long keeps versionCodeMajor in the
            // upper 32 bits, and the int cast keeps only the lower 32, the plain versionCode.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }
}
