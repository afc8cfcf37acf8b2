package com.belrelia.sdk.core.base.models.proximity

/**
 * A place whose entering or leaving is reported to the Identity API.
 */
class AXSRegion(val id: String?, val type: Type, val geofence: Geofence?) {
    /**
     * The region's number is value, not the ordinal: Venue is 1.
     */
    enum class Type(val value: Int) { Venue(1) }

    class Geofence(val latitude: Double, val longitude: Double, val coordinates: List<LatLng>?)

    class LatLng(val latitude: Double, val longitude: Double)
}
