/*
 * Shared helpers: the SDK's current activity, an empty-string check, and the map type used for
 * request parameters.
 */
package com.tencent.imsdk.android.tools;

import android.app.Activity;

import java.util.Map;
import java.util.TreeMap;

public class T {
    /** The game's activity the SDK works on, kept up to date by IMSDKConfig.initializeByContext. */
    public static volatile Activity mGlobalActivityUpToDate;

    public static boolean ckIsEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** Request parameters, kept sorted by key. */
    public static Map<String, String> getSortableMap() {
        // Returns a TreeMap, so HttpUtils.post sends the parameters in key order.
        return new TreeMap<>();
    }
}
