/*
 * Wraps the feed's data JSON object so the upload can set video_url and img_url in place while
 * every other key survives. The Gson adapter reads the whole object and writes it back unchanged
 * apart from those edits.
 */
package com.alletia.cyriren.plugins.feed_publish

import androidx.annotation.Keep
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/** The feed's `data` JSON as Dart gave it, every key kept: its video, whose URLs the upload fills in. */
@Keep
@JsonAdapter(VideoDataObj.Adapter::class)
class VideoDataObj(private val json: JsonObject) {
    /**
     * A missing video object is created and added to json, so the setters always have somewhere to
     * write. A video value that is not an object makes getAsJsonObject throw ClassCastException.
     */
    val video = Video(json.getAsJsonObject("video") ?: JsonObject().also { json.add("video", it) })

    @Keep
    class Video(private val json: JsonObject) {
        var video_url: String
            get() = json.get("video_url")?.asString ?: ""
            set(value) = json.addProperty("video_url", value)
        var img_url: String
            get() = json.get("img_url")?.asString ?: ""
            set(value) = json.addProperty("img_url", value)
    }

    class Adapter : TypeAdapter<VideoDataObj>() {
        override fun write(out: JsonWriter, value: VideoDataObj) = Gson().toJson(value.json, out)
        override fun read(reader: JsonReader) = VideoDataObj(JsonParser.parseReader(reader).asJsonObject)
    }
}
