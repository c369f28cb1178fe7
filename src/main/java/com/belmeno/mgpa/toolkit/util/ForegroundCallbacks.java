/*
 * Counts the activities that have started but not yet stopped across the whole app, and notifies
 * listeners only at the edges: zero to one is foreground, one to zero is background. The first
 * call to get registers one shared instance as lifecycle callbacks on the Application, and
 * listeners are then added or removed on that instance. The other lifecycle hooks do nothing.
 */
package com.belmeno.mgpa.toolkit.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells listeners when the app goes to the background (no activity started) and back. Registered
 * on the Application when the SDK starts (AppUtil.init), before the game's activity starts.
 */
public class ForegroundCallbacks implements Application.ActivityLifecycleCallbacks {
    private static ForegroundCallbacks sInstance;
    private static Application sApplication;
    /**
     * Copy-on-write, so a listener may add or remove listeners during a dispatch loop without a
     * ConcurrentModificationException.
     */
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    private int mStarted = 0;

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    public static synchronized ForegroundCallbacks get(Context context) {
        Application application = (Application) context.getApplicationContext();
        if (sInstance == null || sApplication != application) {
            sInstance = new ForegroundCallbacks();
            sApplication = application;
            application.registerActivityLifecycleCallbacks(sInstance);
        }
        return sInstance;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment compares the old count, so only the first start from zero notifies;
        // starting a second activity while one is running stays silent.
        if (mStarted++ == 0) {
            for (Listener listener : mListeners) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count at zero when a stop arrives for an activity that started
        // before registration; with counts going 2, 1, 0, only the last stop notifies.
        if (mStarted > 0 && --mStarted == 0) {
            for (Listener listener : mListeners) {
                listener.onBecameBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
