/*
 * Looks up the keep-alive channel and creates it at low importance only when the system has no
 * channel with that id.
 */
package com.belmeno.mgpa.download;

import android.app.NotificationManager;
import android.content.Context;

import com.belmeno.mgpa.toolkit.util.AppUtil;

import compat.NotificationChannelFactory;

/**
 * Makes sure the keep-alive notification channel exists before a notification is built on it.
 */
class NotificationChannelGate {
    static final String CHANNEL_ID = "game_keepAlive";

    static void ensureChannel() {
        // Uses the application context from AppUtil, so this works before any activity exists.
        NotificationManager nm = (NotificationManager) AppUtil.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            // The channel's name is the same as its id.
            nm.createNotificationChannel(NotificationChannelFactory.createChannel(CHANNEL_ID, CHANNEL_ID,
                    NotificationManager.IMPORTANCE_LOW));
        }
    }
}
