/*
 * Builds a low-importance ongoing notification and calls startForeground with it. A missing title,
 * content or id falls back to the app label, a fixed string resource or DEFAULT_ID. The public
 * overload takes a bit mask that forces fields to their defaults, and the private one does the
 * work.
 */
package com.alletia.cyriren.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.os.Build
import com.alletia.cyriren.R

/** Puts a service in the foreground with its ongoing notification (title: the app's name by default). */
object ForegroundNotifier {
    private const val CHANNEL_ID = "foreground_service"
    private const val DEFAULT_ID = 1001

    private fun showNotification(service: Service, title: String?, content: String?, id: Int) {
        val manager = service.getSystemService(NotificationManager::class.java)
        // Channels exist from API 26 (O) on; below that, the builder takes no channel id.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, service.getString(R.string.foreground_channel_name), NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(service, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(service)
        }
        val notification = builder
            .setSmallIcon(service.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.stat_notify_sync)
            .setContentTitle(title ?: service.applicationInfo.loadLabel(service.packageManager))
            .setContentText(content ?: service.getString(R.string.foreground_content))
            .setOngoing(true)
            .build()
        service.startForeground(id, notification)
    }

    /** The form of a compiled default-argument call: bits 1, 2, 3 of mask take title, content, id from their defaults. */
    @JvmStatic
    fun showNotification(service: Service, title: String?, content: String?, id: Int, mask: Int, marker: Any?) =
        showNotification(
            service,
            if (mask and 2 != 0) null else title,
            if (mask and 4 != 0) null else content,
            if (mask and 8 != 0) DEFAULT_ID else id,
        )
}
