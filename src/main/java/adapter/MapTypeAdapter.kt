/*
 * Gson serializer that writes each map entry as a string property of one JSON object, in the map's
 * iteration order; a null map gives an empty object {}.
 */
package adapter

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/** Writes a Map<String, String> as a flat JSON object (null values left out). */
class MapTypeAdapter : JsonSerializer<Map<String, String>> {
    override fun serialize(src: Map<String, String>?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement =
        JsonObject().apply { src?.forEach { (k, v) -> if (v != null) addProperty(k, v) } }
}
