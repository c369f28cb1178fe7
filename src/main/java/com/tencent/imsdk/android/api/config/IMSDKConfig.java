/*
 * Keeps the application context and the latest activity, and reads manifest meta-data through
 * either of them. Until initializeByContext runs, metaData falls back to
 * T.mGlobalActivityUpToDate. With neither set, every getter returns its default. The getters look
 * up only metaKey.
 */
package com.tencent.imsdk.android.api.config;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.imsdk.android.tools.T;
import com.tencent.imsdk.android.tools.log.IMLogger;

/**
 * The SDK's settings: the application's meta-data (AndroidManifest.xml), among them the IMSDK
 * server (IMSDK_SERVER_URL). No remote config is pulled, so config values are the meta-data.
 */
public class IMSDKConfig {
    public static final String IMSDK_SERVER_URL = "IMSDK_SERVER_URL";

    private static Context sContext;

    /** Called at process start (IMSDKPlayGamesInitProvider): keeps T.mGlobalActivityUpToDate set. */
    public static synchronized void initializeByContext(Context context) {
        Context app = context.getApplicationContext();
        // A second call with the same application returns early, so the lifecycle callbacks are
        // registered only once per application context.
        if (app == sContext) {
            return;
        }
        sContext = app;
        ((Application) app).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // Both creation and resume update the tracked activity, so it follows whichever
                // activity came forward last.
                T.mGlobalActivityUpToDate = activity;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                T.mGlobalActivityUpToDate = activity;
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Cleared only when the destroyed activity is still the tracked one, so destroying
                // an older activity keeps the newer one tracked.
                if (T.mGlobalActivityUpToDate == activity) {
                    T.mGlobalActivityUpToDate = null;
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    /** Whether settings come from a remote config (then reports wait for it); none is pulled. */
    public static boolean isConfigEnable() {
        return false;
    }

    public static boolean isFinishPullConfig() {
        return false;
    }

    private static Bundle metaData() {
        // The application context is preferred; the tracked activity is only a fallback before
        // initializeByContext has run.
        Context context = sContext != null ? sContext : T.mGlobalActivityUpToDate;
        if (context == null) {
            return null;
        }
        try {
            return context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (Exception e) {
            IMLogger.e("read meta-data error: " + e.getMessage());
            return null;
        }
    }

    public static boolean getOrMetaData(String cfgKey, String metaKey, boolean def) {
        Bundle meta = metaData();
        // getBoolean also returns def when the key holds another type, for example the string
        // "true".
        return meta == null ? def : meta.getBoolean(metaKey, def);
    }

    public static int getOrMetaData(String cfgKey, String metaKey, int def) {
        Bundle meta = metaData();
        return meta == null ? def : meta.getInt(metaKey, def);
    }

    public static String getOrMetaData(String cfgKey, String metaKey, String def) {
        Bundle meta = metaData();
        // Any stored type is turned into text; for example, an integer meta-data value 5 becomes
        // "5".
        Object value = meta == null ? null : meta.get(metaKey);
        return value == null ? def : String.valueOf(value);
    }
}
