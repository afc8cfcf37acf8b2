package com.belrelia.sdk.core.networking

import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * An error answer of the backend: the HTTP status, and the `error` code and `message` of its JSON body.
 */
open class AXSApiError {
    var code: Int = 0
    var errorCode: String? = null
    open var message: String? = null

    open fun parse(body: String, code: Int) {
        this.code = code
        val json = try {
            // A body that fails to parse, or JSON that is not an object, counts as no JSON.
            JsonParser.parseString(body) as? JsonObject
        } catch (e: RuntimeException) {
            null
        }
        errorCode = json?.get("error")?.takeIf { it.isJsonPrimitive }?.asString
        // A non-JSON body becomes the message as it stands; a blank one leaves the message null.
        message = json?.get("message")?.takeIf { it.isJsonPrimitive }?.asString ?: body.takeIf { json == null && it.isNotBlank() }
    }
}
