package com.belrelia.sdk.ui.content.tickets.details.listed

import com.belrelia.sdk.core.models.AXSOfferListing
import com.belrelia.sdk.core.models.AXSOrder
import com.belrelia.sdk.core.models.AXSTicket
import com.belrelia.sdk.ui.base.template.BaseViewModel
import com.belrelia.sdk.ui.content.tickets.Tickets

/**
 * The listing details screen's data: the [tickets] of a listing of an order and the ones chosen.
 */
class ListingDetailsViewModel(
    val mode: Mode,
    tickets: Collection<AXSTicket>,
    val selectedTicketsIds: List<String>,
    val onNotificationAction: ((Tickets.Notification) -> Unit)?
) : BaseViewModel() {
    val tickets: List<AXSTicket> = tickets.toList()

    sealed class Mode {
        abstract val order: AXSOrder

        /** A listing that exists. */
        class Review(override val order: AXSOrder, val listing: AXSOfferListing) : Mode()
    }
}
