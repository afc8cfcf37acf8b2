/*
 * Holds the e-tickets screen's data: each ticket's state and barcode, and a ScreenState LiveData
 * that update() rebuilds from scratch. Every setter except setBarcodeEnabled, and every order
 * change, goes through update(), so the published state always matches the latest controls,
 * selection, upcoming flag and tickets. revokeTicket asks the backend to take the ticket back. On
 * success it swaps in an Available copy through updateOrder, which rebinds the selection and
 * republishes the state. The barcode switch only affects later getTicketBarcode calls and never
 * republishes.
 */
package com.belrelia.sdk.ui.content.tickets.details.eticket

import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.models.AXSOrder
import com.belrelia.sdk.core.models.AXSTicket
import com.belrelia.sdk.core.models.AXSTime
import com.belrelia.sdk.core.utils.covid.CovidUIManager
import com.belrelia.sdk.ui.base.utils.LoadableLiveData
import com.belrelia.sdk.ui.base.utils.barcodeBitmap
import com.belrelia.sdk.ui.content.tickets.Tickets
import com.belrelia.sdk.ui.content.tickets.details.base.TicketDetailsBaseViewModel
import com.belrelia.sdk.ui.content.tickets.details.base.TicketDetailsHelper

/**
 * The e-tickets of an order: each ticket's state and barcode (none while barcodes are held back, as until
 * the health rules are agreed to), the buttons of the ticket shown, and taking back a shared ticket.
 */
class ETicketsViewModel(order: AXSOrder, onNotificationAction: ((Tickets.Notification) -> Unit)? = null) :
    TicketDetailsBaseViewModel(order, onNotificationAction) {
    /**
     * getTicketInfo only ever yields Available, Shared, Unavailable, DeliveryDelayed or
     * RefundActivated; the other values are never produced here.
     */
    enum class State { Available, Shared, Unavailable, Unknown, DifferentMOD, Cancelled, RefundActivated, DeliveryDelayed }

    class TicketInfo(val state: State)

    /**
     * A snapshot built only by update(); the observer gets a new instance per change rather than a
     * mutated one.
     */
    class ScreenState(
        val sellStartDate: AXSTime?,
        val shareBtnState: ButtonState,
        val sellBtnState: ButtonState,
        val revokeBtnState: ButtonState,
        val deliveryDelayed: Boolean,
        val donateAvailable: Boolean,
        val refundDeadlineSupported: Boolean,
        val refundAvailable: Boolean,
        val ticketFAQAvailable: Boolean,
        val indicatorVisible: Boolean,
        val lastUpdatedIn: Long?
    ) {
        /**
         * Hidden when the button is not shown at all; Disabled when it is shown but cannot be used
         * yet.
         */
        enum class ButtonState { Enabled, Disabled, Hidden }
    }

    val covidManager = CovidUIManager({ AXSSDK.user.covidManager }, { AXSSDK.user })
    val tickets: List<AXSTicket> get() = order.tickets
    val ticketsCount: Int get() = tickets.size
    /**
     * These read order.tickets on every access, so they follow any order passed to updateOrder
     * without being stored.
     */
    val hasAvailableTickets: Boolean get() = tickets.any { it.status == AXSTicket.Status.Available }
    val canShare: Boolean get() = hasAvailableTickets && !isRefundActivated
    val shareCount: Int get() = tickets.count { it.status == AXSTicket.Status.Shared }

    /** E-tickets are sold against a card, not paid out to a bank account. */
    val bankAccountRequired = false
    val revokeLoader = LoadableLiveData<Boolean>(null)

    /**
     * Fixed when the model is created; lastUpdatedIn counts from here, not from the latest
     * updateOrder.
     */
    private val loadedAt = AXSTime.now
    private val mutableScreenState = MutableLiveData<ScreenState?>()
    val screenState: LiveData<ScreenState?> = mutableScreenState
    /**
     * Starts false, so getTicketBarcode returns null until setBarcodeEnabled(true) is called.
     */
    private var barcodesEnabled = false
    private var controls: TicketDetailsHelper.ControlsState? = null
    /**
     * Null means nothing was picked; update() then describes the order's first ticket.
     */
    private var selected: AXSTicket? = null
    private var upcoming = false

    fun shouldShowCovidNotice(): Boolean = covidManager.shouldShowCovidAgreement(order)

    fun setBarcodeEnabled(enabled: Boolean) {
        barcodesEnabled = enabled
    }

    fun setControlsState(state: TicketDetailsHelper.ControlsState) = update { controls = state }

    fun setSelectedTicket(ticket: AXSTicket) = update { selected = ticket }

    fun setUpcomingMode(upcoming: Boolean) = update { this.upcoming = upcoming }

    /**
     * The order of the checks decides the result: an activated refund overrides every ticket,
     * Transferred counts as Shared, and Listed counts as Unavailable. Only a ticket passing all of
     * these with no barcode is DeliveryDelayed, so a Listed ticket without a barcode is
     * Unavailable.
     */
    fun getTicketInfo(ticket: AXSTicket) = TicketInfo(when {
        isRefundActivated -> State.RefundActivated
        ticket.status == AXSTicket.Status.Shared || ticket.status == AXSTicket.Status.Transferred -> State.Shared
        ticket.status == AXSTicket.Status.Unavailable || ticket.status == AXSTicket.Status.Listed -> State.Unavailable
        ticket.barcode == null -> State.DeliveryDelayed
        else -> State.Available
    })

    fun getTicketBarcode(ticket: AXSTicket): Bitmap? = if (barcodesEnabled) barcodeBitmap(ticket.barcode) else null

    /** Takes back the shared [ticket]; [revokeLoader] ends with true when it is the user's again. */
    fun revokeTicket(ticket: AXSTicket) = revokeLoader.load(scope) {
        // True only when the ticket has a recipient with a transfer action id and the request
        // comes back without an error; with no id, no request is made and the result is false.
        val revoked = ticket.forwardedTo?.transferActionId?.let { AXSSDK.user.tickets.revokeTransfer(it).executeAsync().error == null } == true
        if (revoked) {
            // The ticket is replaced by id with a local copy that is Available and has no
            // recipient, so the screen updates without reloading the order.
            val back = ticket.copy(status = AXSTicket.Status.Available, forwardedTo = null)
            updateOrder(order.copy(tickets = order.tickets.map { if (it.id == ticket.id) back else it }))
        }
        revoked
    }

    /**
     * The base class stores the new order first; the selection is then rebound to the ticket with
     * the same id, or becomes null if it is gone, and update() republishes.
     */
    override fun updateOrder(order: AXSOrder) = update {
        super.updateOrder(order)
        selected = selected?.let { old -> order.tickets.firstOrNull { it.id == old.id } }
    }

    /** Applies [change], then works out the screen's state again. */
    private fun update(change: () -> Unit) {
        change()
        // With an empty order this is null, and every ticket-based field falls to its null case:
        // no dates, revoke hidden, not delayed.
        val ticket = selected ?: tickets.firstOrNull()
        val controls = controls
        fun state(shown: Boolean, enabled: Boolean) =
            if (!shown) ScreenState.ButtonState.Hidden else if (enabled) ScreenState.ButtonState.Enabled else ScreenState.ButtonState.Disabled
        // Keeps a time only if it is still ahead. A transferStartDate tomorrow leaves share shown
        // but Disabled, while a past or missing one enables it.
        val future = { time: AXSTime? -> time?.takeIf { it > AXSTime.now } }
        // postValue lets update() run off the main thread, as it does when revokeTicket calls
        // updateOrder inside the loader. Several posts made close together may reach observers as
        // the last one only.
        mutableScreenState.postValue(ScreenState(
            sellStartDate = future(ticket?.listingStartDate),
            shareBtnState = state(canShare, future(ticket?.transferStartDate) == null),
            sellBtnState = state(hasAvailableTickets && !isRefundActivated, true),
            revokeBtnState = state(ticket?.status == AXSTicket.Status.Shared, true),
            deliveryDelayed = ticket?.let { getTicketInfo(it).state } == State.DeliveryDelayed,
            donateAvailable = controls?.donateAvailable == true,
            refundDeadlineSupported = controls?.refundDeadlineSupported == true,
            refundAvailable = controls?.refundAvailable == true,
            ticketFAQAvailable = controls?.faqAvailable == true,
            indicatorVisible = ticketsCount > 1,
            lastUpdatedIn = loadedAt.date?.takeIf { upcoming }?.let { (System.currentTimeMillis() - it.time) / 1000 }
        ))
    }
}
