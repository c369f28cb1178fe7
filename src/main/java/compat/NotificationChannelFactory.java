/*
 * Wraps the channel constructor; NotificationChannel exists only from API 26, so calls must be
 * guarded on older devices.
 */
package compat;

import android.app.NotificationChannel;

public class NotificationChannelFactory {
    public static NotificationChannel createChannel(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
