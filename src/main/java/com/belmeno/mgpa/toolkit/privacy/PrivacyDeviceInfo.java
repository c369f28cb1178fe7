/*
 * Returns the maker and model names straight from Build, with no caching or filtering.
 */
package com.belmeno.mgpa.toolkit.privacy;

import android.os.Build;

/**
 * Device facts read in one place, so privacy rules can govern them.
 */
public class PrivacyDeviceInfo {
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }
}
