package com.belrelia.sdk.core.models

/**
 * One ticket of an order: its seat, its barcode (e-tickets), the seat barcode shown once it has been
 * scanned at the gate (mobile ID), its price code, the dates from which it may be sold or sent on, and whom it went to.
 */
data class AXSTicket(
    val id: String,
    val section: String?,
    val row: String?,
    val seat: String?,
    val description: String?,
    val isGA: Boolean,
    val listingStartDate: AXSTime,
    val transferStartDate: AXSTime,
    val barcode: String?,
    val flashBarcode: String?,
    val lastScannedDate: AXSTime,
    val forwardedTo: AXSTransferRecipient?,
    val status: Status = Status.Available,
    val priceCode: String? = null
) {
    /**
     * What has become of the ticket; a ticket that is not marked otherwise is Available.
     */
    enum class Status { Available, Listed, Transferred, Shared, Unavailable }
}
