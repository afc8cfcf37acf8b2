/*
 * Gson deserializers turn backend JSON into one inbox notification, a list of them, and the unread
 * count. The list deserializer hands each element back to the context, so each element reaches
 * NotificationDeserializer only when that type is registered with the same Gson. A notification's
 * created date likewise goes through whatever adapter that Gson has for Date.
 */
package com.belrelia.sdk.core.api.notifications

import com.belrelia.sdk.core.models.AXSInboxNotification
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type
import java.util.Date

class NotificationDeserializer : JsonDeserializer<AXSInboxNotification> {
    /**
     * The id is required, so a missing id throws. Title, body and created become null when they
     * are absent or JSON null, and read falls back to false.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): AXSInboxNotification {
        val obj = json.asJsonObject
        return AXSInboxNotification(
            id = obj.get("id").asString,
            title = obj.text("title"),
            body = obj.text("body"),
            read = obj.get("read")?.takeUnless { it.isJsonNull }?.asBoolean ?: false,
            created = obj.get("created")?.takeUnless { it.isJsonNull }?.let { context.deserialize<Date>(it, Date::class.java) }
        )
    }

    /**
     * Null for a missing field or an explicit JSON null, otherwise the field's string value.
     */
    private fun JsonObject.text(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString
}

class NotificationsDeserializer : JsonDeserializer<NotificationsResponse> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): NotificationsResponse =
        NotificationsResponse().apply {
            // Expects a JSON array; the elements are deserialized one by one and added in their
            // original order.
            json.asJsonArray.forEach { add(context.deserialize(it, AXSInboxNotification::class.java)) }
        }
}

class NotificationsCountDeserializer : JsonDeserializer<NotificationsCountResponse> {
    /**
     * Expects an object with an unreadCount number, so {"unreadCount": 3} gives 3.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): NotificationsCountResponse =
        NotificationsCountResponse(json.asJsonObject.get("unreadCount").asInt)
}
