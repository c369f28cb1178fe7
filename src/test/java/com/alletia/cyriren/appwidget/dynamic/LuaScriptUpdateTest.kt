/*
 * Runs the widget's Lua patch update end to end against a stub server. A first update draws
 * without downloaded scripts. A refresh tap then downloads, checks and unpacks a script zip, which
 * draws the large widget from then on. A package with a mismatched md5 is refused. setUp fixes the
 * local hour, clears the scripts, starts the program and logs in; serve writes the reply files
 * each step reads; awaitTitle and awaitRequest poll the main looper. The steps share widget id 21
 * and must run in order, since each relies on the scripts the one before left.
 */
package com.alletia.cyriren.appwidget.dynamic

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.alletia.cyriren.R
import com.alletia.cyriren.appwidget.CyrirenAppLargeWidget
import com.alletia.cyriren.appwidget.base.WidgetConfigMgr
import com.alletia.cyriren.start.Start
import com.alletia.flutter.utils.AuthUtil
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.io.PrintStream
import java.security.MessageDigest
import java.util.Calendar
import java.util.TimeZone
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

/** The Lua patch update: config/widget_version_update names a zip of scripts, which the widgets then draw with. */
@RunWith(RobolectricTestRunner::class)
class LuaScriptUpdateTest {
    /**
     * Each serve call writes its replies into a fresh folder under this rule.
     */
    @get:Rule
    val replies = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubServer
    private val zone = TimeZone.getDefault()
    /**
     * A getter, so it is read from the current application on every use.
     */
    private val awm get() = AppWidgetManager.getInstance(app)

    @Before
    fun setUp() {
        // The check sleeps from 0:00 to 6:59 local time: run it at noon wherever the clock is.
        val utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        // Sets the zone offset to 12 minus the UTC hour, so local time is about noon. For example,
        // UTC 03h gives GMT+9, UTC 20h gives GMT-8 and UTC 12h gives GMT+0.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (if (utcHour <= 12) "+" else "-") + Math.abs(12 - utcHour)))
        // Clears any downloaded scripts, so the first draw uses none.
        LuaScriptDownloader.clearLocalScripts(app)
        // The program's start (the main and :plugin processes), then the game hands the club its login.
        Start.launch(PrintStream(OutputStream.nullOutputStream()))
        AuthUtil.saveGameInfo(app, "sns://info?openId=u1&uid=r1&ticket=t1")
        // Started after the login. Each serve call then gives it its replies.
        server = StubServer.start()
    }

    /** The zone, and the switches and scripts that MMKV and the files dir keep for the tests after this one. */
    @After
    fun restore() {
        TimeZone.setDefault(zone)
        // Turns off every switch that serve's config turns on.
        WidgetConfigMgr.save(mapOf("enable_lua_script_update" to "0", "lua_hot_reload" to "0", "enable_large_friend_lua" to "0"))
        LuaScriptDownloader.clearLocalScripts(app)
    }

    /** A package of scripts: its version.json and a large widget hook whose view shows [title], from a module it requires. */
    private fun scriptZip(version: Int, title: String): ByteArray {
        // The hook builds the large layout, sets onlineCountText to the value required from
        // widget.patch_title and pushes the views itself. ${'$'} puts a literal $ into the nested
        // class names. Because the title lives in a second module, the test also shows that
        // require finds files in the unpacked directory.
        val script = """
            local M = {}
            local title = require("widget.patch_title")
            function M.getRemoteViews(widget, context, noAuth, appWidgetId, reply)
                local layout = bridge:importClass("com.alletia.cyriren.R${'$'}layout")
                local id = bridge:importClass("com.alletia.cyriren.R${'$'}id")
                local views = bridge:newInstance("android.widget.RemoteViews", "String;int",
                    { context:getPackageName(), layout.widget_large })
                views:setTextViewText(id.onlineCountText, title)
                local manager = bridge:invoke("android.appwidget.AppWidgetManager", "getInstance", "android.content.Context",
                    { context })
                manager:updateAppWidget(appWidgetId, views)
                return views
            end
            return M
        """.trimIndent()
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("version.json"))
            // The last step expects the local version to match this entry, 2 for the first
            // package.
            zip.write("""{"versionCode": $version}""".toByteArray())
            zip.putNextEntry(ZipEntry("widget/large_widget_remote_views.lua"))
            zip.write(script.toByteArray())
            zip.putNextEntry(ZipEntry("widget/patch_title.lua"))
            // The module returns the title as a quoted Lua string, so [title] must not contain a
            // double quote.
            zip.write("return \"$title\"".toByteArray())
        }
        return out.toByteArray()
    }

    /**
     * Lower-case hex, two digits per byte, which makes 32 characters for an MD5 digest.
     */
    private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * The server's replies: two friends online and the widget config that turns the update check, hot reload and the
     * large widget's hook on, and an update naming [zip] (none when null) with [md5].
     */
    private fun serve(zip: ByteArray?, md5: String = "") {
        // A new folder on each call, so no reply file from an earlier step lingers.
        val dir = replies.newFolder()
        File(dir, "widget").mkdirs()
        File(dir, "widget/info.json").writeText(
            """{"error":{"result":0,"errmsg":""},"friends":{"onlineFriends":2},"kv":{"enable_lua_script_update":"1",""" +
                """"lua_hot_reload":"1","enable_large_friend_lua":"1","lua_check_interval_ms":"0"}}"""
        )
        File(dir, "config").mkdirs()
        // The zip's URL points at the stub server's own port.
        val url = "https://api.service.example:${server.port()}/lua/scripts.zip"
        File(dir, "config/widget_version_update.json").writeText(
            """{"error":{"result":0,"errmsg":""},"shouldUpdateFlag":${zip != null},"fileUrl":"$url","md5":"$md5"}"""
        )
        // The zip file exists only when there is one, at the path the URL names.
        if (zip != null) File(dir, "lua").mkdirs().also { File(dir, "lua/scripts.zip").writeBytes(zip) }
        server.setReplies(dir)
    }

    private fun awaitTitle(widgetId: Int, expected: String) {
        // Polls for up to 30 s, running the main looper between looks so that posted updates get
        // drawn.
        val end = System.currentTimeMillis() + 30_000
        var title: String? = null
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // trim keeps padding in the drawn text from spoiling the match. The value is null
            // while the widget has no view.
            title = shadowOf(awm).getViewFor(widgetId)?.findViewById<TextView>(R.id.onlineCountText)?.text?.toString()?.trim()
            if (title == expected) return
            Thread.sleep(50)
        }
        // Fails with the last title seen, which shows how far the update got.
        fail("widget title '$title', expected '$expected'")
    }

    private fun tapRefresh(widgetId: Int) =
        shadowOf(awm).getViewFor(widgetId)!!.findViewById<View>(R.id.refreshContainer)!!.performClick()

    /** Waits for a request to [path], then a second more, so that its reply is drawn. */
    private fun awaitRequest(path: String) {
        var end = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // Once the request is seen, the deadline moves to 1 s ahead. The "more than 1 s left"
            // guard stops it from moving again, so the loop ends about a second later. If the
            // request never comes, the loop runs out the full 30 s without failing.
            if (end - System.currentTimeMillis() > 1_000 && server.requests().any { it.path == path }) {
                end = System.currentTimeMillis() + 1_000
            }
            Thread.sleep(50)
        }
    }

    @Test
    fun downloadedScriptsRedrawTheWidgetsAndBadMd5IsRefused() {
        val widgetId = 21
        val large = ComponentName(app, CyrirenAppLargeWidget::class.java)
        // Registers the provider and binds id 21 to it, as a launcher does when the widget is
        // placed.
        shadowOf(awm).addInstalledProvider(AppWidgetProviderInfo().apply { provider = large })
        shadowOf(awm).bindAppWidgetId(widgetId, large)
        // Robolectric hands an explicit broadcast to every provider whose filter matches: keep the one in use.
        shadowOf(app).registeredReceivers.map { it.broadcastReceiver }
            .filter { it is AppWidgetProvider && it !is CyrirenAppLargeWidget }.forEach { app.unregisterReceiver(it) }

        // The launcher's update, no script update yet: the shipped hook patches nothing, the native path draws.
        serve(null)
        // An explicit update for the large widget's component, carrying only this id.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(large)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId)))
        // 2 is the onlineFriends count in the served info.json.
        awaitTitle(widgetId, "2")

        // A refresh tap runs the check: download, md5, unzip, hot reload; the downloaded hook draws from then on.
        val zip = scriptZip(2, "Patched title")
        serve(zip, md5(zip))
        tapRefresh(widgetId)
        // The title from patch_title.lua shows that the downloaded hook now draws.
        awaitTitle(widgetId, "Patched title")
        assertTrue(server.requests().any { it.path == "/lua/scripts.zip" })
        // Cleared so that the next wait only sees requests from the second tap.
        server.clearRequests()
        tapRefresh(widgetId)
        // The second tap's info reply must be drawn before the title check, or the earlier draw
        // would pass it.
        awaitRequest("/widget/info")
        awaitTitle(widgetId, "Patched title")

        // A package whose md5 is not the one the server names is refused; the scripts in use stay.
        serve(scriptZip(3, "Bad title"), "0123456789abcdef0123456789abcdef")
        // off the main thread: CoreNet answers on it
        var result: LuaScriptDownloader.DownloadResult? = null
        // runBlocking waits for the suspend call on its own thread, while the loop below keeps
        // idling the main looper.
        Thread { result = runBlocking { LuaScriptDownloader.downloadAndExtract(app) } }.start()
        val end = System.currentTimeMillis() + 30_000
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        // If the result is not an Error, the failure message shows what it was.
        assertTrue(result.toString(), result is LuaScriptDownloader.DownloadResult.Error)
        // The version stays 2, from the first package, not 3.
        assertEquals(2, LuaScriptDownloader.getLocalVersion(app).versionCode)
        val script = File(LuaScriptDownloader.getLuaScriptDir(app), "widget/patch_title.lua")
        // The unpacked module still holds the good title.
        assertTrue(script.readText().contains("Patched title"))
    }
}
