/*
 * Makes a notification builder bound to a channel; this channel-taking constructor needs Android
 * 8.0 (API 26) or later.
 */
package com.belmeno.mgpa.download;

import android.app.Notification;
import android.content.Context;

class NotificationBuilderFactory {
    static Notification.Builder create(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }
}
