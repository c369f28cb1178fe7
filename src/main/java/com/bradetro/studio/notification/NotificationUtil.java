package com.bradetro.studio.notification;

import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;

/**
 * Process-wide holder for whether the app was opened from a push notification, plus a copy of that
 * launch intent's extras.
 */
public class NotificationUtil {
    private static NotificationUtil instance = null;

    private boolean firebaseNotificationLaunchApp = false;
    private Bundle firebaseExtrasBundle = null; // Store all extras for full data access

    private NotificationUtil() {

    }

    /**
     * Lazy creation is not synchronized, so a first call from two threads at once can build two
     * instances.
     */
    public static NotificationUtil getInstance() {
        if (instance == null)
            instance = new NotificationUtil();
        return instance;
    }

    /**
     * Clears only the launch flag. The stored extras stay readable until the next matching intent
     * replaces them.
     */
    public void consumeFirebaseNotificationLaunchApp() {
        firebaseNotificationLaunchApp = false;
        // firebaseExtrasBundle is not cleared here
    }

    /**
     * Marks a notification launch when the extras carry a non-empty "google.message_id" or,
     * failing that, a non-empty "notification_content". An intent matching neither leaves the
     * earlier flag and extras untouched.
     */
    public void firebaseNotificationCheckAppOpen(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            String messageId = intent.getExtras().getString("google.message_id", "");
            if (messageId != null && !messageId.isEmpty()) {
                firebaseNotificationLaunchApp = true;
                // Store all extras for full data access
                firebaseExtrasBundle = new Bundle();
                // Copies the extras into a new Bundle, so later changes to the intent's own extras
                // are not seen here.
                firebaseExtrasBundle.putAll(intent.getExtras());
            } else {
                // Check if the notification content is present
                String notificationContent = intent.getExtras().getString("notification_content", "");
                if (notificationContent != null && !notificationContent.isEmpty()) {
                    firebaseNotificationLaunchApp = true;
                    // Store all extras for full data access
                    firebaseExtrasBundle = new Bundle();
                    firebaseExtrasBundle.putAll(intent.getExtras());
                }
            }
        }
    }

    public boolean firebaseNotificationLaunchApp() {
        return firebaseNotificationLaunchApp;
    }

    /**
     * Get a string value from the Firebase notification extras bundle.
     * This provides access to all notification data including custom keys beyond
     * the predefined ones.
     * 
     * @param key The key of the extra string to retrieve
     * @return The string value associated with the key, or empty string if not
     *         found
     */
    public String getFirebaseNotificationExtraString(String key) {
        // Never returns null. It gives "" when no notification extras were stored, when the key is
        // null, or when the key is missing.
        BaseBundle extrasBundle = firebaseExtrasBundle;
        if (extrasBundle != null && key != null) {
            return extrasBundle.getString(key, "");
        }
        return "";
    }
}
