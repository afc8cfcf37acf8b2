/*
 * Holds the e-ticket sharing form's state: the order's tickets with status Available, the tickets
 * the user picks, and three fields registered on one InputForm. isValid is written only by
 * update(), which runs when the form's ready value changes and after each selection change. It is
 * true only when the form reports ready and at least one ticket is picked.
 */
package com.belrelia.sdk.ui.content.tickets.share

import androidx.lifecycle.MediatorLiveData
import com.belrelia.sdk.core.models.AXSOrder
import com.belrelia.sdk.core.models.AXSTicket
import com.belrelia.sdk.ui.base.template.BaseViewModel
import com.belrelia.sdk.ui.base.utils.InputForm
import com.belrelia.sdk.ui.content.tickets.Tickets
import com.belrelia.sdk.ui.content.tickets.emailAddress
import com.belrelia.sdk.ui.content.tickets.required

/**
 * The screen to share e-tickets of [order]: the tickets chosen and whom to (a name and an e-mail address);
 * [onNotificationAction] tells Your Tickets what happened.
 */
class ShareETicketsViewModel(val order: AXSOrder, val onNotificationAction: ((Tickets.Notification) -> Unit)? = null) : BaseViewModel() {
    val availableTickets = order.tickets.filter { it.status == AXSTicket.Status.Available }
    /**
     * Keeps tickets in the order they were picked. Adding a ticket twice, or removing one that was
     * never picked, leaves the set as it was, but update() still runs.
     */
    val selectedTickets = LinkedHashSet<AXSTicket>()
    private val form = InputForm()
    val firstName = form.register("", ::required)
    val lastName = form.register("", ::required)
    val email = form.register("", ::emailAddress)
    val isValid = MediatorLiveData<Boolean>().apply { addSource(form.ready) { update() } }

    fun changeTicketSelection(ticket: AXSTicket, selected: Boolean) {
        if (selected) selectedTickets += ticket else selectedTickets -= ticket
        update()
    }

    private fun update() {
        // A form.ready with no value yet counts as not ready, so isValid is false until the form
        // first reports true.
        isValid.value = form.ready.value == true && selectedTickets.isNotEmpty()
    }
}
