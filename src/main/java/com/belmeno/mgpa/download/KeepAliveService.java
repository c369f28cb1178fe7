/*
 * An Android service that holds a foreground state behind a low-importance notification. onCreate
 * and every onStartCommand go through prepareAndStartForeground, which lazily obtains the
 * notification manager and channel, builds a notification from the current title and icon fields,
 * and enters the foreground at most once, tracked by mIsStartForeground. Starters pass the title
 * and icon as the STATE_TITLE and STATE_ICON intent extras, and bound clients pass them through
 * KeepAliveServiceLocalBinder. onDestroy, onTaskRemoved and the binder's stopForeground all leave
 * the foreground and cancel the notification.
 */
package com.belmeno.mgpa.download;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.belmeno.mgpa.gradish.LogTagPrefix;
import com.belmeno.mgpa.toolkit.util.AppUtil;
import com.belmeno.mgpa.toolkit.util.EngineUtil;
import com.belmeno.mgpa.toolkit.util.LogUtil;

import compat.NotificationChannelFactory;

public class KeepAliveService extends Service {
    public static final String STATE_ICON = "update_icon";
    public static final String STATE_TITLE = "update_title";
    /**
     * The same id is used for startForeground, notify and cancel, so an update replaces the
     * foreground notification in place.
     */
    private static final int NOTIFY_ID = 103;
    private static final String DOWNLOAD_CHANNEL = "game_keepAlive";
    private static final String TAG = LogTagPrefix.PREFIX + "_KeepAliveService";
    private NotificationManager mNotificationManager;
    /**
     * Starts empty. onStartCommand can set it to null when the intent lacks STATE_TITLE, because
     * getStringExtra returns null for a missing key.
     */
    private String mNotificationTitle = "";
    /**
     * 0 until onCreate loads the app icon. onStartCommand overwrites it with the STATE_ICON extra,
     * which falls back to 0 when absent.
     */
    private int mNotificationIcon = 0;
    /**
     * volatile because the binder's isStartForeground reads it outside the service's own
     * callbacks.
     */
    private volatile boolean mIsStartForeground = false;

    /**
     * Prefers the class of the running main activity and otherwise falls back to the launcher
     * activity. A null result means the notification gets no tap action.
     */
    private Class<?> getGameCurrentActivity() {
        final Activity mainActivity = EngineUtil.getGameMainActivity();
        if (mainActivity != null) return mainActivity.getClass();

        return AppUtil.getLauncherActivity();
    }

    private boolean hasNotificationPermission() {
        // Before API 24 the check is skipped and permission is assumed. It dereferences
        // mNotificationManager, which prepareAndStartForeground sets before onStartCommand reaches
        // this point.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? mNotificationManager.areNotificationsEnabled() : true;
    }

    private void hideNotification() {
        // Leaves the foreground first, then cancels the id, covering a notification posted by
        // notify after the foreground start.
        safeStopForeground();
        if (mNotificationManager != null) {
            mNotificationManager.cancel(NOTIFY_ID);
        }
    }

    private void prepareAndStartForeground() {
        // The manager and, on API 26 and above, the channel are created only on the first call.
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = NotificationChannelFactory.createChannel(DOWNLOAD_CHANNEL, DOWNLOAD_CHANNEL, NotificationManager.IMPORTANCE_LOW);
                mNotificationManager.createNotificationChannel(channel);
            }
        }
        Notification notification = prepareNotification();
        // Retries the build once. If both attempts return null, safeStartForeground logs an error
        // and the service stays out of the foreground.
        if (notification == null) {
            notification = prepareNotification();
        }

        safeStartForeground(NOTIFY_ID, notification);
    }

    /**
     * Returns null instead of throwing when any step of the build fails.
     */
    private Notification prepareNotification() {
        final int sdkInt = Build.VERSION.SDK_INT;
        try {
            Notification.Builder builder;
            if (sdkInt >= Build.VERSION_CODES.O) {
                NotificationChannelGate.ensureChannel();
                builder = NotificationBuilderFactory.create(this, DOWNLOAD_CHANNEL);
            } else {
                builder = new Notification.Builder(this);
            }
            builder
                    .setAutoCancel(true)
                    .setSmallIcon(mNotificationIcon)
                    .setContentTitle(mNotificationTitle);
            Class<?> cls = getGameCurrentActivity();
            if (cls != null) {
                Intent activityIntent = new Intent(this, cls);
                // Request code 0 and the same target class give the same PendingIntent on each
                // rebuild. API 23 and above use FLAG_IMMUTABLE; older versions use
                // FLAG_UPDATE_CURRENT.
                PendingIntent pendingIntent = (sdkInt >= Build.VERSION_CODES.M)
                        ? PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_IMMUTABLE)
                        : PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);
            }

            if (sdkInt >= Build.VERSION_CODES.N) {
                // Grouping is set on API 24 and above, under the channel id as group key.
                builder
                        .setGroupSummary(false)
                        .setGroup(DOWNLOAD_CHANNEL);
            }

            return builder.build();
        } catch (Exception e) {
            LogUtil.d(TAG, "prepare notification exception, ple try it again!");
        }
        return null;
    }

    private void safeStartForeground(int id, Notification notification) {
        // Once in the foreground, later calls return here. A notification built with a new title
        // or icon is then not applied through this path.
        if (mIsStartForeground) return;

        if (notification == null) {
            LogUtil.e(TAG, "notification is null to skip startForeground.");
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // From API 34 onward the call declares the data-sync foreground service type.
                startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(id, notification);
            }
            // Set only after startForeground returns. If it throws, the error is printed and the
            // flag stays false, so a later call tries again.
            mIsStartForeground = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void safeStopForeground() {
        if (mIsStartForeground) {
            // The true argument also removes the foreground notification.
            stopForeground(true);
            mIsStartForeground = false;
        }
    }

    private void updateNotification() {
        if (hasNotificationPermission()) {
            Notification notification = prepareNotification();
            if (notification != null) {
                // Posts under the same id, replacing the current notification with one carrying
                // the latest title and icon.
                mNotificationManager.notify(NOTIFY_ID, notification);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder, and all of them operate on this same service instance.
        return new KeepAliveServiceLocalBinder();
    }

    @Override
    public void onCreate() {
        // Gives the first notification the app's icon before any start command supplies one.
        mNotificationIcon = getApplicationContext().getApplicationInfo().icon;
        prepareAndStartForeground();
    }

    @Override
    public void onDestroy() {
        hideNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Enters the foreground before reading the extras, so the first notification uses the
        // previous title and icon. updateNotification then replaces it.
        prepareAndStartForeground();
        if (intent != null) {
            try {
                mNotificationTitle = intent.getStringExtra(STATE_TITLE);
                mNotificationIcon = intent.getIntExtra(STATE_ICON, 0);
                updateNotification();
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.d(TAG, "onStartCommand create notification exception!");
            }
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        hideNotification();
        // Runs after the notification is hidden when the user removes the app's task.
        stopSelf();
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        super.onTimeout(startId, fgsType);

        stopSelf();
    }

    public class KeepAliveServiceLocalBinder extends Binder {

        /**
         * Sets the fields before preparing. If the service is already in the foreground, this only
         * rebuilds nothing and the new values wait for the next rebuild.
         */
        public void bringServiceToForeground(String msg, int icon) {
            Log.d(TAG, "[bringServiceToForeground]: " + msg);

            mNotificationTitle = msg;
            mNotificationIcon = icon;
            prepareAndStartForeground();
        }

        public boolean isStartForeground() {
            return mIsStartForeground;
        }

        public void stopForeground() {
            Log.d(TAG, "[stopForeground]: ");

            // Hides the notification without stopping the service.
            hideNotification();
        }
    }
}
