/*
 * Splits an order's tickets into groups for display: one group of the available tickets, then one
 * per listing. The grouping is computed once at construction, so it does not follow later changes
 * to the order.
 */
package com.belrelia.sdk.ui.content.tickets.details.mixed

import com.belrelia.sdk.core.models.AXSOfferListing
import com.belrelia.sdk.core.models.AXSOrder
import com.belrelia.sdk.core.models.AXSTicket
import com.belrelia.sdk.ui.base.template.BaseViewModel
import com.belrelia.sdk.ui.content.tickets.Tickets

/**
 * A mobile ID order with tickets on sale: its available tickets, and the tickets of each listing.
 */
class MixedTicketsViewModel(val order: AXSOrder, val onNotificationAction: ((Tickets.Notification) -> Unit)? = null) : BaseViewModel() {
    sealed class GroupedTicketsData {
        abstract val tickets: List<AXSTicket>

        class Available(override val tickets: List<AXSTicket>) : GroupedTicketsData()
        class Listed(override val tickets: List<AXSTicket>, val listing: AXSOfferListing) : GroupedTicketsData()
    }

    /**
     * The Available group comes first and only when at least one ticket is available. Each listing
     * then gets the tickets whose id is in its ticketIds. For example, 4 tickets with 2 available
     * and one listing of the other 2 give two groups.
     */
    val data: List<GroupedTicketsData> = listOfNotNull(
        order.tickets.filter { it.status == AXSTicket.Status.Available }.takeIf { it.isNotEmpty() }?.let { GroupedTicketsData.Available(it) }
    ) + order.listings.map { listing -> GroupedTicketsData.Listed(order.tickets.filter { it.id in listing.ticketIds }, listing) }
}
