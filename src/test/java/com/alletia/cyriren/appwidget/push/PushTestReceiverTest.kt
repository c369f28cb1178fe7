/*
 * Sends the test push broadcast after logging in a user against a served remote config, then
 * checks what reaches the notification manager. setUp starts the stub server with its replies and
 * inits MMKV and CoreNet before any login. Each login loads the config with its whitelist, and
 * push sends the broadcast and idles the looper. Only whitelisted users get a notification, and a
 * cancel carrying the same message removes it.
 */
package com.alletia.cyriren.appwidget.push

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.alletia.cyriren.utils.MMKVUtil
import com.alletia.cyriren.utils.UserMgr
import com.alletia.cyriren.utils.config.PBConfigMgr
import com.alletia.cyriren.utils.config.PBConfigProtocol.ClientKVReq
import com.alletia.cyriren.utils.net.CoreNet
import java.io.File
import org.junit.Assert.assertEquals
import com.alletia.cyriren.appwidget.WidgetTestEnv
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** The test push broadcast: it reaches the club's widget_push event, which hands it to LocalNotifier. */
@RunWith(RobolectricTestRunner::class)
class PushTestReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read reflects the notifications posted so far.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before
    fun setUp() {
        val server = StubServer.start()
        server.setReplies(File(javaClass.getResource("/lua-push/replies")!!.toURI()))
        MMKVUtil.init(app)
        CoreNet.init(app)
        // Granted because posting notifications is a runtime permission on recent Android
        // versions.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** A user (not a dev: env 2) and the served remote config with its push_test_whitelist. */
    private fun login(openId: String) {
        UserMgr.getInstance().init("/club/home?openId=$openId&uid=r1&ticket=t1&env=2")
        var code: Int? = null
        // Only the result code is kept. await returns once the callback has set it, whatever its
        // value.
        PBConfigMgr.getInstance().fetchConfig(ClientKVReq(), { c, _ -> code = c }, true, true)
        WidgetTestEnv.await { code }
    }

    private fun push(vararg extras: Pair<String, String>) {
        // Limited to this package, so only the app's own receiver gets it.
        val intent = Intent("com.alletia.cyriren.push.test").setPackage(app.packageName)
        // Every pair becomes a string extra.
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        app.sendBroadcast(intent)
        // Idling runs the receiver and anything it posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The cancel push repeats these fields, including msg_id m1.
     */
    private val message = arrayOf("type" to "message", "msg_id" to "m1", "title" to "Match tonight", "body" to "Ann invites you")

    @Test
    fun whitelistedUserGetsTheNotificationAndCancelRemovesIt() {
        login("u1")
        push(*message)
        // singleOrNull stays null until exactly one notification is up.
        val shown = WidgetTestEnv.await { notifications.allNotifications.singleOrNull() }
        assertEquals("Match tonight", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Ann invites you", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // The cancel op comes first, followed by the message's own fields.
        push("op" to "cancel", *message)
        // takeIf turns "not empty yet" into null, so await waits until every notification is gone.
        WidgetTestEnv.await { notifications.allNotifications.isEmpty().takeIf { it } }
    }

    @Test
    fun userNotOnTheWhitelistGetsNothing() {
        login("u9")
        // u9 is not on the served whitelist, so nothing is posted for this push.
        push(*message)
        // then a whitelisted user's message: it is the only one posted
        login("u7")
        push("type" to "message", "msg_id" to "m2", "title" to "Second", "body" to "for u7")
        val shown = WidgetTestEnv.await { notifications.allNotifications.singleOrNull() }
        // Pauses so that any late notification for u9 would show up before the count, which must
        // still be one.
        Thread.sleep(300)
        assertEquals(1, notifications.allNotifications.size)
        // The one notification is u7's.
        assertEquals("Second", shown.extras.getString(Notification.EXTRA_TITLE))
    }
}
