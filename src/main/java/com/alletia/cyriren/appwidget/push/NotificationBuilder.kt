/*
 * buildNotification is the only entry point. It ensures the channel exists, sets text, colour and
 * the large icon, and then applies either the live-update progress form or a big picture or big
 * text style. It then adds the actions. openIntent makes every PendingIntent, and loadBitmap's
 * network reads block the calling thread.
 */
package com.alletia.cyriren.appwidget.push

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.alletia.cyriren.R
import java.net.URL

/**
 * Builds the system notification of a [LocalPushMessage] on the widget push channel: title, body, sub text, the
 * images its URLs name (fetched here, on LocalNotifier's background thread), the deeplink and the actions. A live
 * update (posted only from API 36) is an ongoing progress notification.
 */
internal object NotificationBuilder {
    private const val CHANNEL_ID = "widget_push"

    fun buildNotification(context: Context, msg: LocalPushMessage): Notification? {
        // Creating the channel on every call is allowed; for an existing id the system keeps its
        // importance and only updates the name.
        NotificationManagerCompat.from(context).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName(context.getString(R.string.push_channel_name)).build()
        )
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(msg.title)
            .setContentText(msg.body)
            .setSubText(msg.subText)
            .setAutoCancel(true)
            .setContentIntent(openIntent(context, msg, msg.deeplink, 0))
        msg.colorArgb()?.let { builder.setColor(it) }
        // A failed download gives null, and the large icon is simply left out.
        msg.largeIcon?.let(::loadBitmap)?.let { builder.setLargeIcon(it) }
        if (msg.isLiveUpdate) {
            // The notification stays ongoing only while the message is ongoing and not finished,
            // so a finished update can be dismissed. setOnlyAlertOnce keeps repeated progress
            // posts silent.
            builder.setOngoing(msg.ongoing && !msg.finished).setOnlyAlertOnce(true)
                .setProgress(msg.progressMax, msg.progress.coerceAtLeast(0), msg.isIndeterminate)
            // When present, statusText replaces the sub text set above.
            msg.statusText?.let { builder.setSubText(it) }
        } else {
            // A big picture is used when the image loads; otherwise the body is shown expanded as
            // big text.
            val picture = msg.bigImage?.let(::loadBitmap)
            builder.setStyle(
                if (picture != null) NotificationCompat.BigPictureStyle().bigPicture(picture)
                else NotificationCompat.BigTextStyle().bigText(msg.body)
            )
        }
        msg.actions.forEachIndexed { i, action ->
            builder.addAction(0, action.label, openIntent(context, msg, action.deeplink, i + 1))
        }
        return builder.build()
    }

    /** The deeplink opened in this app, or the app's launch screen when there is none. */
    private fun openIntent(context: Context, msg: LocalPushMessage, deeplink: String?, slot: Int): PendingIntent? {
        val intent = if (deeplink != null) {
            // setPackage keeps the view intent inside this app, so the link cannot open in another
            // app.
            Intent(Intent.ACTION_VIEW, Uri.parse(deeplink)).setPackage(context.packageName)
        } else {
            // With no launch intent the PendingIntent is null, and the notification or action then
            // has no tap target.
            context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return null
        }
        return PendingIntent.getActivity(
            context, msg.notificationId * 8 + slot, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun loadBitmap(url: String): Bitmap? =
        runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
}
