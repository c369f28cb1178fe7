/*
 * Tells whether the device reports the hinge angle sensor feature.
 */
package com.belmeno.mgpa.foldscreen.impl;

import android.content.Context;
import android.content.pm.PackageManager;

import com.belmeno.mgpa.foldscreen.FoldScreenHelper;

/**
 * A fold device has a hinge angle sensor.
 */
public class FoldDeviceChecker {
    public static boolean isFoldDevice() {
        Context context = FoldScreenHelper.getInstance().getAppContext();
        // Gives false while FoldScreenHelper has no app context yet.
        return context != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_HINGE_ANGLE);
    }
}
