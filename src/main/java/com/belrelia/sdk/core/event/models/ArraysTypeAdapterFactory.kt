/*
 * Applies only to array and List types, wrapping the adapter Gson would otherwise use for them.
 * Writing is passed through unchanged.
 */
package com.belrelia.sdk.core.event.models

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Lets a list or array field be given as one single object: it is read as a list of that one element.
 */
class ArraysTypeAdapterFactory : TypeAdapterFactory {
    override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
        val raw = type.rawType
        // Returning null tells Gson that this factory does not handle the type, so other factories
        // are asked.
        if (!raw.isArray && !List::class.java.isAssignableFrom(raw)) return null
        // getDelegateAdapter skips this factory, so the wrapper never ends up calling itself.
        val delegate = gson.getDelegateAdapter(this, type)
        val element = gson.getAdapter(JsonElement::class.java)
        return object : TypeAdapter<T>() {
            override fun write(out: JsonWriter, value: T) = delegate.write(out, value)

            override fun read(reader: JsonReader): T {
                // Arrays, JSON null and every other token go to the normal adapter untouched.
                if (reader.peek() != JsonToken.BEGIN_OBJECT) return delegate.read(reader)
                // The lone object is read as a tree and wrapped, so {"a":1} is parsed as
                // [{"a":1}].
                val array = JsonArray().apply { add(element.read(reader)) }
                return delegate.fromJsonTree(array)
            }
        }
    }
}
