/*
 * Reads fold posture from a global system setting; a device counts as supported when that setting
 * holds a positive value.
 */
package com.belmeno.mgpa.foldscreen.impl;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;

import com.belmeno.mgpa.foldscreen.FoldScreenHelper;

/**
 * Fold state from the system setting "device_posture" that some makers' fold devices keep
 * (1 closed, 2 half opened, 3 opened).
 */
public class LegacyFoldDetector {
    private static final String POSTURE = "device_posture";

    public static boolean isSupported() {
        Context context = FoldScreenHelper.getInstance().getAppContext();
        // -1 is the fallback for a missing setting, so a device without the setting is
        // unsupported.
        return context != null && Settings.Global.getInt(context.getContentResolver(), POSTURE, -1) > 0;
    }

    public static int getFoldStatus(Activity activity) {
        // Read afresh on each call. For example, 2 gives STATUS_HALF_FOLD, while 0, -1 or 4 give
        // UNKNOWN.
        switch (Settings.Global.getInt(activity.getContentResolver(), POSTURE, -1)) {
            case 1:
                return FoldScreenHelper.STATUS_FOLD;
            case 2:
                return FoldScreenHelper.STATUS_HALF_FOLD;
            case 3:
                return FoldScreenHelper.STATUS_FLAT;
            default:
                return FoldScreenHelper.UNKNOWN;
        }
    }
}
