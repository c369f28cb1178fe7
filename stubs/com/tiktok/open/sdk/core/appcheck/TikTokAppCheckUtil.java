// Stand-in for the TikTok Open SDK (its own repository, not on Maven Central): authorize sends the user to
// the TikTok app, whose answer comes back as the redirect intent; without the app nothing is signed in.
package com.tiktok.open.sdk.core.appcheck;

import android.content.Context;
import android.content.pm.PackageManager;

public final class TikTokAppCheckUtil {
    public static final TikTokAppCheckUtil INSTANCE = new TikTokAppCheckUtil();

    private static final String[] PACKAGES = {"com.zhiliaoapp.musically", "com.ss.android.ugc.trill"};

    public boolean isTikTokAppInstalled(Context context) {
        return installedPackage(context) != null;
    }

    /** The installed TikTok app's package, null without one. */
    public String installedPackage(Context context) {
        for (String pkg : PACKAGES) {
            try {
                context.getPackageManager().getPackageInfo(pkg, 0);
                return pkg;
            } catch (PackageManager.NameNotFoundException e) {
                // not this one
            }
        }
        return null;
    }
}
