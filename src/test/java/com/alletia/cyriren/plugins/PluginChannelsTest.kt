/*
 * Exercises each of the app's plugin channels through Dart. One test checks that every channel
 * answers an unknown method as not implemented. Each of the others covers one plugin's methods:
 * their return values, errors and calls back to Dart. Every test builds its own engine, and some
 * first set up a content provider, native memory or files in the temporary folder.
 */
package com.alletia.cyriren.plugins

import android.graphics.Bitmap
import android.provider.CalendarContract
import com.alletia.cyriren.foreground_service.ForegroundService
import com.cyriren.kk_image.util.NativeBitmapUtil.NativeMemory
import com.tdatamaster.tdm.TDataMaster
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PluginChannelsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * A getter, read again on every use.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun everyPluginAnswersAnUnknownMethodNotImplemented() {
        val dart = Dart()
        listOf(
            "plugins.cyriren.sirius/calendar_tools", "com.alletia.cyriren/tdm_plugin", "deviceinfo", "foreground_service",
            "plugins.cyriren.sirius/video_processer", "plugins.cyriren.sirius/feed_publish",
            "plugins.cyriren.sirius/flutter_voice", "cyriren_flutter_flog", "flutter_qapm", "kk_image"
        ).forEach { assertTrue(it, dart.call(it, "noSuchMethod").notImplemented) }
    }

    @Test
    fun deviceinfoAnswersTheDeviceFacts() {
        // under Robolectric both maps come back empty: no process memory info, no /system/bin/cat
        val dart = Dart()
        assertTrue(dart.call("deviceinfo", "getDeviceRealTimeInfo").value is Map<*, *>)
        assertTrue(dart.call("deviceinfo", "getDeviceBaseInfo").value is Map<*, *>)
    }

    @Test
    fun calendarToolsAddsAReminderAndUpdatesItByTitle() {
        // Registers TestCalendarProvider under the calendar authority, so the plugin's rows land
        // in it.
        Robolectric.setupContentProvider(TestCalendarProvider::class.java, CalendarContract.AUTHORITY)
        val dart = Dart()
        val info = """{"title":"Club match","startTime":1000,"endTime":2000,"remindMinutes":15}"""
        assertEquals(true, dart.call("plugins.cyriren.sirius/calendar_tools", "updateCalendarRemind", info).value)
        // The same title with start 1500 updates the event instead of adding a second one, as the
        // count of 1 below shows.
        assertEquals(true, dart.call("plugins.cyriren.sirius/calendar_tools", "updateCalendarRemind", info.replace("1000", "1500")).value)
        // An empty info object is answered with false.
        assertEquals(false, dart.call("plugins.cyriren.sirius/calendar_tools", "updateCalendarRemind", "{}").value)

        val resolver = app.contentResolver
        // Looks the event up by title: there is one row, and its start is the updated 1500.
        resolver.query(CalendarContract.Events.CONTENT_URI, arrayOf("_id", "dtstart"), "title = ?", arrayOf("Club match"), null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals(1500L, it.getLong(1))
            // The reminder is found by the event's _id and keeps its 15 minutes.
            resolver.query(CalendarContract.Reminders.CONTENT_URI, arrayOf("minutes"), "event_id = ?", arrayOf(it.getString(0)), null)!!.use { r ->
                r.moveToFirst()
                assertEquals(15, r.getInt(0))
            }
        }
    }

    @Test
    fun flogInitThenWritePutsTheLineInTheLogFile() {
        val dart = Dart()
        val dir = tmp.newFolder("xlog")
        val flog = "cyriren_flutter_flog"
        // init and write answer with an empty string on success.
        assertEquals("", dart.call(flog, "init", mapOf("filePath" to dir.path, "fileName" to "club", "level" to 0, "debug" to false)).value)
        assertEquals("", dart.call(flog, "write", mapOf("level" to 2, "tag" to "Dart", "text" to "hello from dart")).value)
        // A level-9 write is answered like any other, but its text must not reach the file.
        assertEquals("", dart.call(flog, "write", mapOf("level" to 9, "tag" to "Dart", "text" to "dropped")).value)
        assertEquals("", dart.call(flog, "flush").value)
        // The file is named from fileName with .log added.
        val log = File(dir, "club.log").readText()
        assertTrue(log, log.contains("I/Dart: hello from dart"))
        assertFalse(log.contains("dropped"))

        // the Application is shared by every plugin instance: once an engine detaches, init fails
        Dart().engine.destroy()
        assertEquals("ArgumentInvalid", dart.call(flog, "init", mapOf("level" to 0, "debug" to false)).error)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun kkImageDecodesTheRegionOfAnImageInNativeMemory() {
        val file = tmp.newFile("photo.png")
        // Native graphics mode makes this 200 by 100 bitmap really encode to PNG.
        file.outputStream().use { Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val bytes = file.readBytes()
        val addr = NativeMemory.UNSAFE.allocateMemory(bytes.size.toLong())
        // Copies the PNG's bytes one by one into native memory at addr, where the plugin reads
        // them.
        bytes.forEachIndexed { i, b -> NativeMemory.UNSAFE.putByte(addr + i, b) }

        val dart = Dart()
        val args = mapOf("address" to addr, "length" to bytes.size, "left" to 10, "top" to 20, "right" to 90, "bottom" to 60,
            "downSampleThreshold" to 0.5)
        val info = dart.call("kk_image", "decodeImageRegion", args).value as Map<*, *>
        assertEquals(80, info["width"])
        assertEquals(40, info["height"])
        assertEquals("rgba8888", info["format"])
        // Releasing the decoded image by the id it came with answers null.
        assertEquals(null, dart.call("kk_image", "releaseImage", mapOf("id" to info["id"])).value)
        // An address alone, with no length or region, is answered with an empty string.
        assertEquals("", dart.call("kk_image", "decodeImageRegion", mapOf("address" to addr)).value)
        // The test frees the memory it allocated.
        NativeMemory.UNSAFE.freeMemory(addr)
    }

    @Test
    fun foregroundServiceStartsTheServiceWithItsNotification() {
        val dart = Dart()
        // Only done is checked here. The start itself shows up as the app's next started service.
        assertTrue(dart.call("foreground_service", "startService").done)
        val started = shadowOf(app).nextStartedService
        assertEquals(ForegroundService::class.java.name, started.component!!.className)
        // Started with flags 0 and start id 1, the service must go to the foreground with a
        // notification.
        val service = Robolectric.buildService(ForegroundService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(dart.call("foreground_service", "stopService").done)
        // stopService shows up as the next stopped service.
        assertEquals(ForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun qapmAnswersEachMethod() {
        val dart = Dart()
        val qapm = "flutter_qapm"
        // The version text starts with "Android ".
        assertTrue((dart.call(qapm, "getPlatformVersion").value as String).startsWith("Android "))
        listOf("isJailBroken", "isRealDevice", "isVpnActive", "isAppForeground").forEach {
            assertTrue(it, dart.call(qapm, it).value is Boolean)
        }
        assertTrue(dart.call(qapm, "syncEngineMonitor").value is Map<*, *>)
        // Two calls give the same build id.
        assertEquals(dart.call(qapm, "getBuildId").value, dart.call(qapm, "getBuildId").value)
        listOf("syncTimeStamp", "startSlowFunctionMonitor", "stopSlowFunctionMonitor").forEach {
            // Only done is checked for these, with the same small arguments passed to each.
            assertTrue(it, dart.call(qapm, it, mapOf("timestamp" to 1, "interval" to 1, "threshold" to 1)).done)
        }
    }

    @Test
    fun tdmReportsEventsAndAnswersSetLogDebug() {
        val dart = Dart()
        val tdm = "com.alletia.cyriren/tdm_plugin"
        // The event count before the call, so the new event is found at that index.
        val before = TDataMaster.getInstance().events().size
        assertEquals(true, dart.call(tdm, "reportEvent", mapOf("eventName" to "club_open", "params" to mapOf("n" to 1))).value)
        val event = TDataMaster.getInstance().events()[before]
        assertEquals("club_open", event.eventId)
        // The numeric param is recorded as the string "1".
        assertEquals("1", event.fields["n"])
        assertEquals(true, dart.call(tdm, "setLogDebug", mapOf("debug" to true)).value)
        // Without debug, the call fails with the error code ARG.
        assertEquals("ARG", dart.call(tdm, "setLogDebug", mapOf<String, Any>()).error)
    }

    @Test
    fun videoProcesserAnswersEachMethod() {
        val dart = Dart()
        val channel = "plugins.cyriren.sirius/video_processer"
        val told = ArrayList<Any?>()
        // Records each method the plugin calls back on Dart.
        io.flutter.plugin.common.MethodChannel(dart.side, channel).setMethodCallHandler { call, _ -> told.add(call.method) }
        // An empty processPolicy makes initialize answer false. "{}" together with device info
        // makes it answer true.
        assertEquals(false, dart.call(channel, "initialize", mapOf("debugLog" to true, "processPolicy" to "", "deviceInfo" to "{}")).value)
        assertEquals(true, dart.call(channel, "initialize",
            mapOf("debugLog" to true, "processPolicy" to "{}", "deviceInfo" to """{"cpuNum":8,"sdkInt":35}""")).value)
        // A path to a missing file still answers true; the failure comes back as an onFail call.
        assertEquals(true, dart.call(channel, "startCompress", mapOf("task_id" to "t1", "path" to "/no/such.mp4")).value)
        // Without a path, the start is refused with false and nothing is called back.
        assertEquals(false, dart.call(channel, "startCompress", mapOf("task_id" to "t1")).value)
        // Only the first task called back.
        assertEquals(listOf("onFail"), told)
    }

    @Test
    fun flutterVoiceAnswersEachMethod() {
        val dart = Dart()
        val voice = "plugins.cyriren.sirius/flutter_voice"
        val results = ArrayList<Map<*, *>>()
        // Keeps the arguments of each call back to Dart.
        io.flutter.plugin.common.MethodChannel(dart.side, voice).setMethodCallHandler { call, _ -> results.add(call.arguments as Map<*, *>) }
        val record = mapOf("seq" to 7, "srcLang" to 1, "destLang" to 2)
        // Before init, recording is refused.
        assertEquals(false, dart.call(voice, "rsttRecord", record).value)
        assertEquals(true, dart.call(voice, "init", mapOf("server_info" to "udp://voice", "appid" to "a", "app_key" to "k", "user_id" to "u")).value)
        assertEquals(true, dart.call(voice, "rsttRecord", record).value)
        assertEquals(true, dart.call(voice, "complete").value)
        // complete sent one result back, carrying the seq that was given to rsttRecord.
        assertEquals(7, results.single()["seq"])
        assertEquals(true, dart.call(voice, "stop").value)
        assertEquals(true, dart.call(voice, "destroy").value)
        // init without server_info, app_key or user_id answers false.
        assertEquals(false, dart.call(voice, "init", mapOf("appid" to "a")).value)
    }
}
