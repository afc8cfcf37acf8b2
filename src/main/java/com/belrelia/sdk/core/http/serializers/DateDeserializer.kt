/*
 * A JSON number becomes a date directly. Text is tried against each pattern in turn, and the first
 * one that parses wins.
 */
package com.belrelia.sdk.core.http.serializers

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import java.lang.reflect.Type
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Reads a date given as epoch milliseconds, or as ISO-8601 text.
 */
class DateDeserializer : JsonDeserializer<Date> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Date {
        // An object or array here makes asJsonPrimitive throw.
        val primitive = json.asJsonPrimitive
        if (primitive.isNumber) return Date(primitive.asLong)
        val text = primitive.asString
        for (pattern in ISO_PATTERNS) {
            try {
                // Text matched by a pattern without XXX carries no offset and is read as UTC. A
                // pattern with XXX uses the offset given in the text.
                return SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(text)!!
            } catch (e: ParseException) {
                // try the next pattern
            }
        }
        // Reached only when no pattern could parse the text.
        throw JsonParseException("Not a date: $text")
    }

    private companion object {
        /**
         * The order matters because parse stops where a pattern ends. The date-only pattern must
         * come last, or it would match full timestamps and drop their time.
         */
        val ISO_PATTERNS = listOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd")
    }
}
