package com.belrelia.sdk.ui.content.tickets.details.mobileid

import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.belrelia.sdk.core.models.AXSOrder
import com.belrelia.sdk.core.models.AXSTicket
import com.belrelia.sdk.core.models.AXSTime
import com.belrelia.sdk.core.models.OrderHistory
import com.belrelia.sdk.core.models.flashseats.User
import com.belrelia.sdk.ui.base.utils.barcodeBitmap
import com.belrelia.sdk.ui.content.tickets.Tickets
import com.belrelia.sdk.ui.content.tickets.details.base.TicketDetailsBaseViewModel
import com.belrelia.sdk.ui.content.tickets.details.base.TicketDetailsHelper

/**
 * The mobile ID tickets of an order: the member they belong to, the buttons to sell and send them on,
 * and each seat's barcode, which the backend gives once the ticket has been scanned at the gate.
 */
class MobileIdViewModel(order: AXSOrder, onNotificationAction: ((Tickets.Notification) -> Unit)? = null) :
    TicketDetailsBaseViewModel(order, onNotificationAction) {
    class State(
        val sellStartDate: AXSTime?,
        val transferStartDate: AXSTime?,
        val transferBtnVisible: Boolean,
        val sellBtnVisible: Boolean,
        val donateAvailable: Boolean,
        val isRefundDeadlineSupported: Boolean,
        val refundAvailable: Boolean,
        val isTicketFAQEnabled: Boolean,
        val lastUpdatedIn: Long?
    )

    /** The linked member the order's tickets belong to. */
    private val member: User? get() = userProfile?.linkedUsers?.firstOrNull { it.memberId == order.memberId }

    val availableTickets: List<AXSTicket> get() = order.tickets.filter { it.status == AXSTicket.Status.Available }
    val userImage: String? get() = member?.image
    /**
     * Selling uses the same condition, so the two buttons show together.
     */
    val canTransfer: Boolean get() = availableTickets.isNotEmpty() && !isRefundActivated
    val transferCount: Int get() = order.tickets.count { it.status == AXSTicket.Status.Transferred }
    val regionId: String get() = order.region.name

    /** Sales are paid out to the member's bank account: the user is warned when it has none. */
    val bankAccountRequired: Boolean get() = member?.hasBankAccount == false
    val isTicketFAQEnabled = true
    /**
     * Set this before setState, which reads it.
     */
    var lastUpdatedTextEnabled = false

    /** The ticket whose seat barcode is being read again. */
    var seatBarcodeReloadingTarget: AXSTicket? = null

    /**
     * This is a var because flushTickets moves it to the history's update time.
     */
    private var loadedAt = AXSTime.now
    private var controls: TicketDetailsHelper.ControlsState? = null
    private val mutableState = MutableLiveData<State>()
    val state: LiveData<State> = mutableState

    /**
     * The controls are kept so that flushTickets can rebuild the state after the tickets change.
     */
    fun setState(state: TicketDetailsHelper.ControlsState) {
        controls = state
        // Both start dates come from the first available ticket; with none, both are null.
        val first = availableTickets.firstOrNull()
        val future = { time: AXSTime? -> time?.takeIf { it > AXSTime.now } }
        // This uses setValue, so it must be called on the main thread.
        mutableState.value = State(
            sellStartDate = future(first?.listingStartDate),
            transferStartDate = future(first?.transferStartDate),
            transferBtnVisible = canTransfer,
            sellBtnVisible = canTransfer,
            donateAvailable = state.donateAvailable,
            isRefundDeadlineSupported = state.refundDeadlineSupported,
            refundAvailable = state.refundAvailable,
            isTicketFAQEnabled = state.faqAvailable && isTicketFAQEnabled,
            lastUpdatedIn = loadedAt.date?.takeIf { lastUpdatedTextEnabled }?.let { (System.currentTimeMillis() - it.time) / 1000 }
        )
    }

    /** Takes the order as [orderHistory] has it now. */
    fun flushTickets(orderHistory: OrderHistory?) {
        // A history without this order, or a null one, leaves the model as it was.
        orderHistory?.orders?.firstOrNull { it.id == order.id }?.let {
            updateOrder(it)
            // The age shown then counts from when the history was updated.
            loadedAt = AXSTime(orderHistory.updated)
            // Nothing is rebuilt until setState has been called once.
            controls?.let(::setState)
        }
    }

    /**
     * A ticket counts as scanned only with both a scan date and a seat barcode.
     */
    fun isSeatBarcodeScanned(ticket: AXSTicket): Boolean = ticket.lastScannedDate.date != null && ticket.flashBarcode != null

    fun isSeatBarcodeNeedUpdate(ticket: AXSTicket): Boolean = !isSeatBarcodeScanned(ticket)

    /** Seat barcodes are given from the day of the event. */
    val isSeatBarcodeAvailable: Boolean
        get() = order.event.startDate.date.let { it != null && it.time - System.currentTimeMillis() < DAY_MS }

    fun getSeatBarcode(ticket: AXSTicket): Bitmap? = barcodeBitmap(ticket.flashBarcode)

    private companion object {
        // This is 86,400,000 ms. Seat barcodes are available once the event starts less than this
        // from now, and also after it starts, since a negative gap passes; with no start date,
        // they never are.
        const val DAY_MS = 24 * 60 * 60 * 1000L
    }
}
