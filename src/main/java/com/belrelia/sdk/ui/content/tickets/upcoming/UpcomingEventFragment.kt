package com.belrelia.sdk.ui.content.tickets.upcoming

import com.belrelia.sdk.core.models.AXSOrder
import com.belrelia.sdk.core.models.AXSTicket
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.data.models.AppViewModel
import com.belrelia.sdk.ui.base.utils.getNavController
import com.belrelia.sdk.ui.base.utils.getViewModel
import com.belrelia.sdk.ui.content.tickets.details.OrderDetailsFragment

/**
 * The upcoming event destination: the ticket screen of the next event the user has tickets for, in
 * upcoming mode; while the orders load, or when there is no such event, the no upcoming events screen.
 */
class UpcomingEventFragment : OrderDetailsFragment() {
    override fun route() {
        val appModel = requireActivity().getViewModel(AppViewModel::class)
        // Loads the orders only when none are held yet; on this pass next stays null.
        if (appModel.orderHistory == null) appModel.reloadOrderHistory()
        // Keeps events with a known start no more than six hours ago, orders not refunded (or
        // whose refund is still available) and with an available ticket. The earliest start wins.
        val next = appModel.orderHistory?.orders.orEmpty()
            .filter { order -> order.event.startDate.date.let { it != null && it.time > System.currentTimeMillis() - EVENT_HOURS_MS } }
            .filter { order -> order.refund?.status.let { it == null || it == AXSOrder.Refund.Status.Available } }
            .filter { order -> order.tickets.any { it.status == AXSTicket.Status.Available } }
            .minByOrNull { it.event.startDate }
        // While the orders load, a found event still gives way to the no upcoming events screen.
        if (next == null || appModel.isOrderHistoryLoading) getNavController().navigate(R.id.axs_no_upcoming_event) else open(next, null)
    }

    private companion object {
        /** How long after its start an event still counts as the next one. */
        const val EVENT_HOURS_MS = 6 * 60 * 60 * 1000L
    }
}
