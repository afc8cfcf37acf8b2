/*
 * A venue's id, title, city, state and coordinates, each possibly null.
 */
package com.belrelia.sdk.core.api.content.venues

data class VenuesResponse(
    val id: String?,
    val title: String?,
    val city: String?,
    val state: String?,
    val latitude: Double?,
    val longitude: Double?
)
