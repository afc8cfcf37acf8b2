package com.belrelia.sdk.core.models

/**
 * Tickets of an order put up for sale together: when the listing was made (unknown for a preview) and when
 * it ends, the price the buyers pay, and what the seller is paid once the fees and taxes are taken.
 */
data class AXSOfferListing(
    val id: String,
    val ticketIds: List<String>,
    val pricePerTicket: Double,
    val created: AXSTime = AXSTime(null),
    val expires: AXSTime = AXSTime(null),
    val purchasePrice: Double = 0.0,
    val connectionFee: Double = 0.0,
    val taxOnFee: Double = 0.0,
    val admissionTax: Double = 0.0,
    val totalPrice: Double = 0.0,
    val notes: String? = null
) {
    /** When a listing ends. */
    enum class ExpirationFormat { AtEventStartTime, OneDayBeforeEvent, OneDayFromNow, OneHourAfterEventStart, OneHourBeforeEvent, OneWeekFromNow }

    /** How a listing's tickets may be bought: all together, any number, or by twos. */
    enum class SplitFormat { AllTogether, AnyNumber, OnlyEven }
}
