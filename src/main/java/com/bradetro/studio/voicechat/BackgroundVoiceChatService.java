/*
 * Runs a started Service whose work is to post a foreground notification during voice chat. The
 * static runningStage tracks the lifecycle across the static helpers and the service callbacks:
 * startVoiceChatServiceIfRequired moves Idle to Starting, onCreate moves it to Running and posts
 * the notification, stopVoiceChatService moves Running to Stopping, and onDestroy returns it to
 * Idle. A start is ignored unless the stage is Idle, and a stop is ignored unless it is Running.
 */
package com.bradetro.studio.voicechat;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class BackgroundVoiceChatService extends Service {
    public static final String TAG = "BackgroundVoiceChatService";
    public static final String EXTRA_PENDING_INTENT = "PUBG_VOICE_CHAT_EPI";
    public static final String EXTRA_DWONLOAD_INFO = "PUBG_VOICE_CHAT_DLINFO";
    private BackgroundVoiceChatNotification mNotification;
    /**
     * Static, so the helpers and the service instance share it, and it persists from one service
     * instance to the next in the same process. No synchronization guards it.
     */
    public static ServerStage runningStage = ServerStage.Idle; // 当前Service的状态

    public enum ServerStage {
        Idle,
        Starting,
        Running,
        Stopping
    }

    /**
     * Uses the app label as the title. startForeground is called only on Android 8.0 and later; on
     * older versions the helper is created but nothing is posted. Any exception, such as a missing
     * bg_chat_voice_notify_tips string, is printed, and the service keeps running without a
     * foreground notification.
     */
    private void createNotification() {
        try {
            ApplicationInfo applicationInfo = getApplicationInfo();
            PackageManager packageManager = getPackageManager();
            CharSequence title = packageManager.getApplicationLabel(applicationInfo);
            mNotification = new BackgroundVoiceChatNotification(BackgroundVoiceChatService.this, title);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int tipsTextId = getResources().getIdentifier("bg_chat_voice_notify_tips", "string", getPackageName());
                String tips = getResources().getString(tipsTextId);
                if (tips == null) {
                    tips = "In voice chat...";
                }
                NotificationCompat.Builder builder = mNotification.getNormalDescriptionNotify(tips);
                // 调用startForeground，将后台Service转至前台执行
                startForeground(BackgroundVoiceChatNotification.NOTIFICATION_ID, builder.build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @return 始终为0
     */
    public static int startVoiceChatServiceIfRequired(Context context, Intent callIntent) throws PackageManager.NameNotFoundException {
        // A call made while the stage is Starting, Running or Stopping does nothing, so repeated
        // requests do not issue another start until onDestroy has reset the stage.
        if (runningStage != ServerStage.Idle) {
            Log.d(TAG, "startVoiceChatServiceIfRequired return by incorrect stage");
            return 0;
        }
        // The stage is set before the start request is made; onCreate later moves it to Running.
        runningStage = ServerStage.Starting;

        String packageName = context.getPackageName();
        String className = BackgroundVoiceChatService.class.getName();

        Intent downloadService = new Intent();
        downloadService.setClassName(packageName, className);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(TAG, "startVoiceChatServiceIfRequired: startForegraoundService");
                context.startForegroundService(downloadService); // 8.0以上app处于后台只能调用startForegroundService
            } else {
                Log.d(TAG, "startVoiceChatServiceIfRequired: startService");
                context.startService(downloadService);
            }
        } catch (RuntimeException e) {
            // If the platform refuses the start, for example when a background start is not
            // allowed, the stage goes back to Idle so a later call can retry. The exception is
            // then rethrown to the caller.
            runningStage = ServerStage.Idle;
            throw e;
        }

        int token = 0;
        return token;
    }

    public static void stopVoiceChatService(Context context) {
        // A stop that arrives before onCreate has run, while the stage is still Starting, is
        // ignored and does not stop the service.
        if (runningStage != ServerStage.Running) {
            Log.d(TAG, "stopVoiceChatService return by incorrect stage");
            return;
        }
        // 更新状态为Stopping，销毁完成后在onDestroy中置为Idle
        runningStage = ServerStage.Stopping;
        try {
            String packageName = context.getPackageName();
            String className = BackgroundVoiceChatService.class.getName();
            Intent downloadService = new Intent();
            downloadService.setClassName(packageName, className);
            context.stopService(downloadService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // Binding is not supported, so the service is only started and stopped through the static
        // helpers.
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate: ");
        super.onCreate();
        // The stage is set before createNotification runs, so it reads Running even if posting the
        // notification fails.
        runningStage = ServerStage.Running;
        createNotification();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        runningStage = ServerStage.Idle;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called when a time-limited foreground service type reaches its limit. stopSelf ends the
     * service, and its onDestroy then resets the stage to Idle.
     */
    @Override
    public void onTimeout(int startId, int fgsType) {
        stopSelf();
        super.onTimeout(startId, fgsType);
    }
}
