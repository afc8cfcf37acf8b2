package com.belrelia.sdk.core.models

import com.google.gson.Gson

/**
 * A position of the device; [timestamp] in milliseconds.
 */
data class Location(val latitude: Double, val longitude: Double, val timestamp: Long) {
    /**
     * A new Gson on each call; the fields go out under their own names.
     */
    fun toJson(): String = Gson().toJson(this)
}
