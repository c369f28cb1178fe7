/*
 * Obtains the application Context without being handed one. It reflectively calls
 * ActivityThread.currentActivityThread and then getApplication on the result. The first non-null
 * result is cached in a static field and returned on every later call. Failures are logged and
 * give null, and null is not cached, so the next call tries again.
 */
package com.jalnovel.oversea.httpdns.networkchange;

import android.content.Context;

import com.jalnovel.oversea.httpdns.base.log.DnsLog;

import java.lang.reflect.Method;

public class ContextHelper {
    private static Context sAppContext;

    private static Object getActivityThread() {
        Object activityThread = null;
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method method = activityThreadClass.getMethod("currentActivityThread");
            method.setAccessible(true);
            activityThread = method.invoke(null);
        } catch (Exception e) {
            DnsLog.e(e, "ContextHelper getActivityThread failed");
        }
        return activityThread;
    }

    public static Context getApplicationContext() {
        if(sAppContext != null) {
            return sAppContext;
        }

        try {
            // If getActivityThread returned null, the getClass call throws NullPointerException,
            // which the catch below logs, and the method returns the still-null cache.
            Object activityThread = getActivityThread();
            Class<?> activityThreadClass = activityThread.getClass();
            Method getApplication = activityThreadClass.getMethod("getApplication");
            sAppContext = (Context) getApplication.invoke(activityThread);
        } catch (Exception e) {
            DnsLog.e(e, "ContextHelper getContext failed");
        }

        return sAppContext;
    }
}
