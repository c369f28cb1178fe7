/*
 * Keeps, in a volatile static, the newest of the last known fixes from all enabled providers.
 * refreshLocation only reads fixes the system already caches and never asks for a new one, so
 * without a recent fix the stored value stays as it was, null at first.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;

/**
 * The device's last known location, refreshed before each task run when the app holds a location
 * permission.
 */
public class LocationUtil {
    private static volatile Location lastLocation;

    public static void refreshLocation(Context context) {
        // Fine or coarse permission is enough on its own; with neither, the stored fix is left
        // untouched.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                // A fix replaces the stored one only when its time is later, so an older provider
                // fix never overwrites a newer one.
                if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                    lastLocation = location;
                }
            }
        } catch (SecurityException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "refreshLocation failed: " + e);
        }
    }
}
