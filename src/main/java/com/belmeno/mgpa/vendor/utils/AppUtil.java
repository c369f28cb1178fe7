/*
 * Only a forwarding call; toolkit helpers such as SharedPrefUtil and SdkUtil read their context
 * from the toolkit AppUtil.
 */
package com.belmeno.mgpa.vendor.utils;

import android.content.Context;

/**
 * The vendor module's context, handed on to the SDK's toolkit AppUtil.
 */
public class AppUtil {
    public static void init(Context context) {
        com.belmeno.mgpa.toolkit.util.AppUtil.init(context);
    }
}
