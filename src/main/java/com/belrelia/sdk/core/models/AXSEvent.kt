package com.belrelia.sdk.core.models

/**
 * The event an order is for; [livestreamUrl] is set when the event is also streamed.
 */
data class AXSEvent(
    val id: String,
    val title: String,
    val startDate: AXSTime,
    val venue: Venue,
    val imageUrl: String?,
    val presentedBy: String?,
    val supporting: String?,
    val description: String?,
    val livestreamUrl: String? = null
) {
    /**
     * Where the event is held; city, state and coordinates may each be missing.
     */
    data class Venue(val title: String, val city: String?, val state: String?, val latitude: Double?, val longitude: Double?)
}
