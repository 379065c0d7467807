// Stand-in for the com.hjq.gson.factory library (not served by any registry): only the members this app calls.
package com.hjq.gson.factory

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import org.json.JSONArray
import org.json.JSONObject

object GsonFactory {

    /** Gson, which also reads org.json objects and arrays (callers parse HttpData<JSONObject>) from their JSON text. */
    private val gson: Gson by lazy {
        GsonBuilder()
            .registerTypeAdapter(JSONObject::class.java, JsonTextAdapter { JSONObject(it) })
            .registerTypeAdapter(JSONArray::class.java, JsonTextAdapter { JSONArray(it) })
            .create()
    }

    @JvmStatic
    fun getSingletonGson(): Gson = gson

    private class JsonTextAdapter<T : Any>(private val parse: (String) -> T) : TypeAdapter<T>() {

        override fun read(reader: JsonReader): T? {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                return null
            }
            return parse(JsonParser.parseReader(reader).toString())
        }

        override fun write(writer: JsonWriter, value: T?) {
            if (value == null) writer.nullValue() else writer.jsonValue(value.toString())
        }
    }
}
