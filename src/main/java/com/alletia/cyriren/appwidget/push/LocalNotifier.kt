/*
 * Posts local notifications built from push payloads: handleData parses and persists a message,
 * showMessage gates it on notification permission, OS level and a duplicate msgId, then
 * showNotification builds and posts it on BackgroundExecutor. An access-ordered LinkedHashMap
 * holds the last 20 msgIds shown in this process, and every access to it is synchronized on the
 * map itself. Cancelling a message clears it from that map, from PushMessageStore and from the
 * status bar, so it can be shown again.
 */
package com.alletia.cyriren.appwidget.push

import android.Manifest
import android.app.Notification
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.alletia.common.log.TLog
import com.alletia.cyriren.utils.BackgroundExecutor

/**
 * 本地消息调度入口:
 *  1. 拿到消息载荷后做一次去重 / 安卓版本能力判断
 *  2. 调用 [NotificationBuilder] 生成 [Notification]
 *  3. 通过 [NotificationManagerCompat] 投递 + 持久化
 *
 * 运行时权限未授予或通知被关闭时直接丢弃。
 */
internal object LocalNotifier {

    /**
     * 简单内存 LRU(最多 20 条):记录最近投递过的 msgId,用于本进程内的重复识别投递。
     */
    private val shownOnce = object : LinkedHashMap<String, Boolean>(16, 0.75f, true) {
        // With access order on, put and get move an id to the tail, so adding a 21st id evicts the
        // least recently touched one.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?): Boolean {
            return size > 20
        }
    }

    private fun canPostNotifications(context: Context): Boolean {
        // On API 33 and above the runtime permission is checked first and a denial ends the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
            if (!granted) return false
        }
        return try {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        } catch (t: Throwable) {
            // If areNotificationsEnabled throws, posting is still allowed.
            true
        }
    }

    private fun showNotification(context: Context, msg: LocalPushMessage) {
        try {
            // A null build returns before notify, so markShown is not called.
            val note = NotificationBuilder.buildNotification(context, msg) ?: run {
                TLog.e("LocalNotifier", "notify: build null, msgId=" + msg.msgId)
                return
            }
            NotificationManagerCompat.from(context).notify(msg.notificationId, note)
            TLog.i(
                "LocalNotifier",
                "notify success id=" + msg.notificationId + " type=" + msg.type + " msgId=" + msg.msgId
            )
            // The store marks the message shown only after notify returned without throwing.
            PushMessageStore.markShown(msg)
        } catch (t: Throwable) {
            TLog.e("LocalNotifier", "notify exception msgId=" + msg.msgId, t)
        }
    }

    /**
     * 撤销系统通知栏中指定 id 的通知。
     */
    fun cancelNotification(context: Context, notificationId: Int) {
        try {
            val nm = NotificationManagerCompat.from(context.applicationContext)
            nm.cancel(notificationId)
            TLog.i("LocalNotifier", "cancel id=$notificationId")
        } catch (t: Throwable) {
            TLog.e("LocalNotifier", "cancel failed id=$notificationId", t)
        }
    }

    /**
     * 撤销指定 [LocalPushMessage]:同时清理内存去重缓存、磁盘索引和系统通知栏。
     * 更灵活的场景可直接调用 [cancelNotification] 仅撤销系统通知栏部分。
     */
    fun cancel(context: Context, msg: LocalPushMessage) {
        synchronized(shownOnce) { shownOnce.remove(msg.msgId) }
        PushMessageStore.deleteMessage(msg)
        cancelNotification(context, msg.notificationId)
    }

    /**
     * 从内存去重集合中移除指定 msgId,让同一条消息可以再次被投递。
     */
    fun removeShown(msgId: String) {
        synchronized(shownOnce) { shownOnce.remove(msgId) }
    }

    /** 入口:解析 data map,保存后投递;解析失败直接丢弃 */
    fun handleData(context: Context, data: Map<String, String>) {
        val msg = LocalPushMessage.parse(data) ?: run {
            TLog.w("LocalNotifier", "handleData: parse null, drop")
            return
        }
        // The message is saved before the permission and duplicate checks, so it stays persisted
        // even when showMessage drops it.
        PushMessageStore.save(msg)
        showMessage(context, msg)
    }

    /** 投递一条本地通知 */
    fun showMessage(context: Context, msg: LocalPushMessage) {
        val app = context.applicationContext
        if (!canPostNotifications(app)) {
            TLog.w("LocalNotifier", "notify: POST_NOTIFICATIONS not granted, drop msgId=" + msg.msgId)
            return
        }
        if (msg.isLiveUpdate && Build.VERSION.SDK_INT < 36) {
            TLog.i("LocalNotifier", "notify: skip live update on os<36 (SDK_INT=" + Build.VERSION.SDK_INT + ") msgId=" + msg.msgId)
            return
        }

        // 内存级去重,Live Update 消息不参与去重
        if(!msg.isLiveUpdate) {
            synchronized(shownOnce) {
                // put returns the previous value, so non-null means the id is already in the
                // last-20 window; the id is recorded before posting, so a later build failure
                // still blocks a repeat until removeShown or cancel.
                if (shownOnce.put(msg.msgId, true) != null) {
                    TLog.i("LocalNotifier", "notify: duplicate msgId=" + msg.msgId + ", skip")
                    return
                }
            }
        }
        // Building and posting run off the caller's thread, with the application context captured
        // instead of the caller's.
        BackgroundExecutor.execute {
            showNotification(app, msg)
        }
    }

}
