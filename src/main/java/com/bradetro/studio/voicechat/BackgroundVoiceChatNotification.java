/*
 * Builds and holds the notification that the voice chat service shows while it runs in the
 * foreground. The constructor creates the notification channel on Android 8.0 and later and
 * prepares one ongoing, alert-once builder. getNormalDescriptionNotify then fills the icon, title
 * and text into that same builder and returns it for building. The constructor must run first,
 * because the later calls reuse its builder and channel.
 */
package com.bradetro.studio.voicechat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class BackgroundVoiceChatNotification {
    public static final String NOTIFICATION_CHANNEL_ID = "voicechat.service.notify";
    public static final String NOTIFICATION_CHANNEL_NAME = "VoiceChat";
    static final int NOTIFICATION_ID = 2043295622;

    private Context mContext;
    private NotificationCompat.Builder mBuilder; // 实现前台Service时通知栏默认样式
    private NotificationCompat.Builder mCurrentBuilder; // 当前实现的样式，为PlaceHolder
    private NotificationManager mNotificationManager; // 通知管理类
    private int mNotificationIconResId = 0; // 通知栏图标
    private CharSequence mTitle;

    public BackgroundVoiceChatNotification(Context context, CharSequence title) {
        mContext = context;
        mTitle = title;
        // 初始化通知栏相关
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id is built from the app package, e.g. package "p" gives
        // "p.voicechat.service.notify.finish". The builder below must use this same id, or on 8.0
        // and later its notification has no matching channel.
        String channelId = context.getPackageName() + "." + NOTIFICATION_CHANNEL_ID + ".finish";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 8.0及以上版本需要创建channel
            NotificationChannel channel = new NotificationChannel(channelId, NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(channel);
        }
        mBuilder = new NotificationCompat.Builder(mContext, channelId);
        mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC); // 设置展示场景（锁屏、横幅等）
        mBuilder.setCategory(Notification.CATEGORY_PROGRESS); // 设置通知的类别
        mBuilder.setOngoing(true).setOnlyAlertOnce(true); // flags 10: ongoing (2) | only alert once (8)
        mCurrentBuilder = mBuilder; // 默认为普通样式
    }

    /**
     * Looks up a drawable by name and caches the id in mNotificationIconResId. Once a non-zero id
     * is cached, it is returned whatever name is passed. A null context also returns the cached
     * value, which is 0 if nothing has been found yet. A lookup that finds nothing stores 0, so
     * the next call tries again.
     */
    public int getDrawableId(Context context, String drawableName) {
        if (null == context || mNotificationIconResId != 0) {
            return mNotificationIconResId;
        }
        mNotificationIconResId = context.getResources().getIdentifier(drawableName, "drawable", context.getPackageName());
        return mNotificationIconResId;
    }

    /**
     * Changes and returns the shared mBuilder instead of a new one, so each call overwrites the
     * previous tips text. The icon named notification_icon is resolved on the first call and
     * reused after that.
     */
    public NotificationCompat.Builder getNormalDescriptionNotify(String tips) {
        mBuilder.setTicker(mTitle);
        mBuilder.setSmallIcon(getDrawableId(mContext, "notification_icon"));
        mBuilder.setContentTitle(mTitle);
        mBuilder.setContentText(tips);
        return mBuilder;
    }
}
