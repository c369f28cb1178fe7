/*
 * Converts WidgetBean.AccompanyWidgetType to and from JSON: deserialize turns the element into an
 * int and maps it through fromValue, and serialize writes the type's value field as a JSON
 * primitive.
 */
package com.alletia.cyriren.appwidget.friend

import androidx.annotation.Keep

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

@Keep
class AccompanyWidgetTypeAdapter : JsonDeserializer<WidgetBean.AccompanyWidgetType>,
    JsonSerializer<WidgetBean.AccompanyWidgetType> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext,
    ): WidgetBean.AccompanyWidgetType {
        // The element is read as text and then parsed, so both "3" and 3 give 3. Any non-numeric
        // text falls back to 0 before fromValue maps it.
        val str = json.asString
        val type = str.toIntOrNull() ?: 0
        return WidgetBean.AccompanyWidgetType.fromValue(type)
    }

    override fun serialize(
        src: WidgetBean.AccompanyWidgetType,
        typeOfSrc: Type,
        context: JsonSerializationContext,
    ): JsonElement {
        return JsonPrimitive(src.value)
    }
}
