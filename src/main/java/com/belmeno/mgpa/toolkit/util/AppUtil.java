/*
 * Gives the whole SDK one application context and answers app-level questions from it.
 * getAppContext() is the way in. It returns the context init() stored, or, when none was set,
 * fetches the running application by reflection and passes it to init(). The other methods all go
 * through it.
 */
package com.belmeno.mgpa.toolkit.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * The application context and process facts. The context is set by init(), the SDK's start (which
 * also registers ForegroundCallbacks), else taken from the running application.
 */
public class AppUtil {
    private static volatile Context sContext;

    public static void init(Context context) {
        if (context != null) {
            // Keeps the application context when there is one, so an activity passed in is not
            // held.
            sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            ForegroundCallbacks.get(sContext);
        }
    }

    public static Context getAppContext() {
        if (sContext == null) {
            try {
                // Reflection on ActivityThread.currentApplication; a null result, or any failure,
                // which is logged, leaves the context null.
                init((Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null));
            } catch (Exception e) {
                LogUtil.error("no application context: " + e);
            }
        }
        return sContext;
    }

    /**
     * True when a process of this app named "<package>:<name>" is running.
     */
    public static boolean hasChildProcess(String name) {
        Context context = getAppContext();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        // For example, package "a.b" and name "dl" match the process "a.b:dl".
        String processName = context.getPackageName() + ":" + name;
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (processName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    public static Class<?> getLauncherActivity() {
        Context context = getAppContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName component = intent == null ? null : intent.getComponent();
        // Null when the package has no launch intent or the class cannot be loaded.
        if (component == null) {
            return null;
        }
        try {
            return Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
