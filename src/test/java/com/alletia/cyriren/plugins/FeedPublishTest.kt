/*
 * Publishes a video feed through the feed_publish plugin against a stub server, then checks both
 * the events reported back and the request sent. Order matters: MMKV, CoreNet and the login come
 * before the server starts and gets its replies. The test listens on the native_video_feed_publish
 * channel as Dart would, hands the job over and waits for a publish event. It then reads the
 * upload and sendfeed requests.
 */
package com.alletia.cyriren.plugins

import com.alletia.cyriren.utils.MMKVUtil
import com.alletia.cyriren.utils.net.CoreNet
import com.alletia.flutter.utils.AuthUtil
import com.google.gson.JsonParser
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubserver.StubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FeedPublishTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Stops the stub server after every test.
     */
    @After
    fun stop() = StubServer.stop()

    @Test
    fun publishesAVideoFeedThroughTheServersAndReportsOnItsEventChannel() {
        val app = RuntimeEnvironment.getApplication()
        MMKVUtil.init(app)
        CoreNet.init(app)
        AuthUtil.saveGameInfo(app, "sns://info?openId=o1&uid=u1&ticket=t1")
        val server = StubServer.start()
        server.setReplies(File(javaClass.getResource("/plugins/replies")!!.toURI()))
        // Cleared so that only this publish's requests are checked.
        server.clearRequests()
        // A 2048-byte file whose byte values count up and wrap past 127.
        val video = tmp.newFile("clip.mp4").apply { writeBytes(ByteArray(2048) { it.toByte() }) }

        val dart = Dart()
        val events = ArrayList<String>()
        MethodChannel(dart.side, "cyriren.flutter/native_video_feed_publish").setMethodCallHandler { call, _ ->
            if (call.method != "video_process_progress") events.add(call.method + ":" + (call.arguments as Map<*, *>)["code"])
        }
        val feed = "plugins.cyriren.sirius/feed_publish"
        val payload = mapOf(
            "task_id" to "t1", "file_path" to video.path, "needCompressVideo" to true,
            "request_body" to """{"clubId":3,"data":"{\"text\":\"Bar dance clip, round 42\",\"tags\":[7],\"video\":{}}"}"""
        )
        assertEquals(true, dart.call(feed, "takeOverVideoFeedPublishing", payload).value)
        // Waits for any feed_publish event, success or not. The next line checks which one came.
        Dart.await { events.any { it.startsWith("feed_publish") } }
        assertEquals(listOf("video_upload_suc:0", "feed_publish_success:0"), events)
        // No upload is left running once the publish has finished.
        assertEquals(false, dart.call(feed, "isUploadingVideoFeed", true).value)

        val requests = server.requests()
        assertTrue(requests.any { it.path == "/vod/upload" })
        val post = requests.single { it.path.endsWith("/feed/sendfeed") }
        // Parsed twice, because the body's data field is itself a JSON string.
        val data = JsonParser.parseString(JsonParser.parseString(post.body).asJsonObject["data"].asString).asJsonObject
        assertEquals("Bar dance clip, round 42", data["text"].asString)
        assertEquals(7, data["tags"].asJsonArray[0].asInt)
        // The video URL ends with the uploaded file's name.
        assertEquals("https://vod.service.example/v/clip.mp4", data["video"].asJsonObject["video_url"].asString)
        assertTrue(data.toString(), data["video"].asJsonObject["img_url"].asString.startsWith("https://vod.service.example/"))
    }
}
