package com.belrelia.sdk.ui.content.tickets.transfer

import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.api.user.AXSRecentContact
import com.belrelia.sdk.core.models.AXSOrder
import com.belrelia.sdk.core.models.AXSTicket
import com.belrelia.sdk.core.utils.sameBy
import com.belrelia.sdk.ui.base.template.BaseViewModel
import com.belrelia.sdk.ui.base.utils.AppLiveData
import com.belrelia.sdk.ui.base.utils.InputForm
import com.belrelia.sdk.ui.base.utils.LoadableLiveData
import com.belrelia.sdk.ui.content.tickets.Tickets
import com.belrelia.sdk.ui.content.tickets.emailAddress
import com.belrelia.sdk.ui.content.tickets.required
import com.belrelia.sdk.ui.content.tickets.stepValidity

/**
 * The screen to transfer mobile ID tickets of [order], in two steps: the tickets, then the recipient (typed,
 * or one of the recent contacts) with a message; [onNotificationAction] tells Your Tickets what happened.
 */
class TransferFlashTicketsViewModel(val order: AXSOrder, val onNotificationAction: ((Tickets.Notification) -> Unit)? = null) : BaseViewModel() {
    /**
     * Each step enables only its own half of the screen.
     */
    enum class Mode(val ticketsEnabled: Boolean, val recipientEnabled: Boolean) { Tickets(true, false), Recipient(false, true) }

    val availableTickets = order.tickets.filter { it.status == AXSTicket.Status.Available }

    /** Whether the seats are in one row, best sent together. */
    val transferTogether = availableTickets.sameBy { it.section to it.row }
    val mode = AppLiveData(Mode.Tickets)
    /**
     * Replaced on every change rather than changed in place, so each change sets a new value.
     */
    val selectedTickets = AppLiveData<Set<AXSTicket>>(emptySet())
    private val form = InputForm()
    val firstName = form.register("", ::required)
    val lastName = form.register("", ::required)
    val email = form.register("", ::emailAddress)
    /**
     * Has no validator, so the message may stay empty.
     */
    val message = form.register("")
    val isValid = stepValidity(mode, Mode.Tickets, selectedTickets, form.ready)
    val recentTransferContacts = LoadableLiveData<List<AXSRecentContact>>(null)
    val selectedContact = AppLiveData<AXSRecentContact?>(null)
    /**
     * -1 when the contacts have not loaded, when no contact is chosen, or when the chosen one is
     * not in the list.
     */
    val selectedContactIndex get() = recentTransferContacts.data?.indexOf(selectedContact.value) ?: -1

    init {
        // Recent contacts start loading as soon as the screen's model exists.
        reloadRecentTransfers()
    }

    /**
     * A response without data gives null, the same as before loading.
     */
    fun reloadRecentTransfers() = recentTransferContacts.load(scope) { AXSSDK.user.tickets.getRecentContacts().executeAsync().data?.toList() }

    fun setSelectedContact(contact: AXSRecentContact) {
        selectedContact.value = contact
    }

    /** Goes to the next step; false at the last one. */
    fun nextMode(): Boolean = (mode.value == Mode.Tickets).also { if (it) mode.value = Mode.Recipient }

    /** Goes back a step; false at the first one. */
    fun prevMode(): Boolean = (mode.value == Mode.Recipient).also { if (it) mode.value = Mode.Tickets }

    fun isTicketSelected(ticket: AXSTicket) = ticket in selectedTickets.value

    fun changeTicketSelection(ticket: AXSTicket) {
        // Toggles the ticket: a chosen ticket is removed and any other one is added.
        selectedTickets.value = selectedTickets.value.let { if (ticket in it) it - ticket else it + ticket }
    }
}
