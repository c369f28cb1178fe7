/*
 * Drives club launches end to end through Start: from the game's SDK call, from a shortcut
 * activity holding a link, and with game events sent to a club that is already open. Each test
 * checks what the club's Flutter engine received, either the navigation route or the calls
 * arriving on the Dart side of the game channel.
 */
package com.alletia.flutter

import android.content.Intent
import android.net.Uri
import com.alletia.cyriren.start.Start
import com.alletia.flutter.engine.ShortcutActivity
import com.alletia.flutter.im.SNSFlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.OutputStream
import java.io.PrintStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClubLaunchTest {
    private val quiet = PrintStream(OutputStream.nullOutputStream())

    @Test
    fun startOpensTheClubAtTheRouteWithTheLaunchParameters() {
        val club = Start.launchClub(Start.launch(quiet), "/club/home?env=1&openId=u1", quiet) as SNSFlutterActivity

        // The route is parsed as a Uri so that its path and query can be checked separately, since
        // the launch adds parameters to it.
        val route = Uri.parse(club.flutterEngine!!.navigationChannel.route)
        assertEquals("/club/home", route.path)
        assertEquals("u1", route.getQueryParameter("openId"))
        assertEquals("1", route.getQueryParameter("env"))
        // Only presence is checked for these parameters, not their values.
        for (name in listOf("widget", "brand", "model", "sysLang", "sdkInt", "widgetPin", "androidVersion", "ts", "fbs",
            "gcId", "gcKey")) {
            assertNotNull(name, route.getQueryParameter(name))
        }
    }

    @Test
    fun shortcutOpensTheClubAtItsLink() {
        Start.launch(quiet)
        // The shortcut activity is built directly with a view intent; runStarted then picks up the
        // club it starts.
        Robolectric.buildActivity(ShortcutActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("/club/feed?openId=u1&env=1"))).setup()

        val club = Start.runStarted(5000) as SNSFlutterActivity
        // The shortcut's link arrives unchanged except for an appended game_scene=shortcut.
        assertEquals("/club/feed?openId=u1&env=1&game_scene=shortcut", club.flutterEngine!!.navigationChannel.route)
    }

    @Test
    fun gameEventsReachTheOpenClubsDartSide() {
        val game = Start.launch(quiet)
        val club = Start.launchClub(game, "/club/home?env=1&openId=u1", quiet) as SNSFlutterActivity
        val dart = mutableListOf<MethodCall>()
        // A handler on dartSide receives what native code invokes on GAME_CHANNEL; it records each
        // call and answers with success.
        MethodChannel(club.flutterEngine!!.dartExecutor.dartSide, SNSFlutterActivity.GAME_CHANNEL)
            .setMethodCallHandler { call, result -> dart += call; result.success(null) }

        CyrirenSDK.event(game, """{"action":"toggle_live_entry","status":true}""")
        CyrirenSDK.event(game, """{"action":"GetWoWMapStatusRtn","progress":5}""")
        // The short run lets main-looper tasks deliver the events. No activity is started, so it
        // runs the full 500 ms.
        Start.runStarted(500)

        // The second event arrives under another method name, onWoWMapEvent, while
        // toggle_live_entry keeps its own.
        assertEquals(setOf("toggle_live_entry", "onWoWMapEvent"), dart.map { it.method }.toSet())
        assertEquals(true, dart.first { it.method == "toggle_live_entry" }.argument<Boolean>("status"))
    }
}
