/*
 * Runs a started, unbound service that posts a foreground notification through ForegroundNotifier
 * on every start command, and drops foreground state when destroyed. Binding is refused by
 * returning null, and a platform timeout stops the service for that start request.
 */
package com.alletia.cyriren.foreground_service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.alletia.cyriren.utils.ForegroundNotifier;

public final class ForegroundService extends Service {
    private final String tag = "ForegroundService";

    @Override
    public void onCreate() {
        Log.i(tag, "onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.i(tag, "onDestroy");
        try {
            // Passing true also removes the notification; a failure is logged so super.onDestroy
            // still runs.
            stopForeground(true);
        } catch (Throwable e) {
            Log.e(tag, "onDestroy", e);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as delivered on a sticky restart, or a missing extra both give true; the
        // flag is only logged here.
        boolean keepGameAlive = intent != null ? intent.getBooleanExtra("keep_game_alive", true) : true;
        Log.i(tag, "onStartCommand:" + keepGameAlive);
        try {
            // Post the foreground notification using the default arguments
            ForegroundNotifier.showNotification(this, null, null, 0, 14, null);
        } catch (Throwable e) {
            Log.e(tag, "onCreate", e);
        }
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onTimeout(int startId) {
        try {
            super.onTimeout(startId);
            Log.i(tag, "onTimeout, will kill service");
            stopSelf(startId);
        } catch (Throwable e) { e.printStackTrace();}
    }
}
