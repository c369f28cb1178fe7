/*
 * Keeps one context, stored by init, for the version getters; called before init they answer ""
 * and 0.
 */
package com.belmeno.tgpatask.transceivertool.util;

import android.content.Context;

/**
 * The host app's version, read from the context init stored.
 */
public class AppUtil {
    private static Context context;

    public static void init(Context ctx) {
        // The application context is preferred because it lives as long as the process; ctx itself
        // is kept only when it has none.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static String getAPPVersionName() {
        return context == null ? "" : DeviceInfoUtil.getAPPVersionName(context, context.getPackageName());
    }

    public static int getAPPVersionCode() {
        return context == null ? 0 : DeviceInfoUtil.getAPPVersionCode(context, context.getPackageName());
    }
}
