package com.belrelia.sdk.ui.content.tickets.sell

import com.belrelia.sdk.core.models.AXSOfferListing
import com.belrelia.sdk.core.models.AXSOrder

/**
 * Options holds every listing term except the card, which the preview mode carries separately.
 */
object Sell {
    /** How the user wants the tickets [selectedTicketsIds] of [order] put on sale. */
    data class Options(
        val order: AXSOrder,
        val pricePerTicket: Float,
        val expirationType: AXSOfferListing.ExpirationFormat,
        val splitType: AXSOfferListing.SplitFormat,
        val selectedTicketsIds: List<String>,
        val message: String?
    )
}
