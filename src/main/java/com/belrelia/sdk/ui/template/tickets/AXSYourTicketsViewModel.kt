package com.belrelia.sdk.ui.template.tickets

import androidx.lifecycle.MutableLiveData
import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.models.AXSOrder
import com.belrelia.sdk.core.models.AXSTicket
import com.belrelia.sdk.core.models.AXSTransferRecipient
import com.belrelia.sdk.core.models.OrderHistory
import com.belrelia.sdk.ui.base.template.BaseViewModel
import com.belrelia.sdk.ui.content.auth.base.AuthorizationState
import com.belrelia.sdk.ui.content.tickets.Tickets.Notification
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Your Tickets' data: the tabs' rows built from the order history, the notifications waiting for the
 * banner, and how the sign-in it asked for ended.
 */
class AXSYourTicketsViewModel : BaseViewModel() {
    /** An order with tickets the user holds (events tab) or has shared (shared tab). */
    class AvailableOrderInfo(val order: AXSOrder)

    /** The [transferredTickets] of [order] sent to [forwardedTo]; [pending] while the sending can be taken back. */
    class TransferredOrderInfo(val order: AXSOrder, val pending: Boolean, val transferredTickets: List<AXSTicket>, val forwardedTo: AXSTransferRecipient)

    val authState = MutableLiveData<AuthorizationState>()

    /**
     * Changed from coroutines and from the view; iterating it works on a snapshot, so it never
     * fails while another thread changes it.
     */
    private val pending = CopyOnWriteArrayList<Notification>()
    /**
     * The list itself, not a copy: readers see later changes.
     */
    val notifications: List<Notification> get() = pending

    /** Set each time the notifications change (from any thread). */
    val notificationsChanged = MutableLiveData(Unit)

    fun addNotification(notification: Notification) {
        // A notice already waiting is not added twice; postValue works from any thread, and posts
        // made before the main thread runs arrive as one change.
        if (pending.addIfAbsent(notification)) notificationsChanged.postValue(Unit)
    }

    fun clearNotification(notification: Notification) {
        if (pending.remove(notification)) notificationsChanged.postValue(Unit)
    }

    fun sendVerificationEmail() {
        scope.launch {
            // On failure both notices stay as they were.
            if (AXSSDK.user.sendVerificationEmail().error == null) {
                clearNotification(Notification.AccountVerificationRequired)
                addNotification(Notification.VerificationEmailSent)
            }
        }
    }

    /** The events tab: orders with tickets the user holds, then each sending of tickets; null when there is none. */
    fun events(history: OrderHistory): List<Any?> = history.orders.filter { order -> order.tickets.any { it.status != AXSTicket.Status.Transferred } }
        .map { AvailableOrderInfo(it) }
        .plus(history.orders.flatMap { order ->
            order.tickets.filter { it.status == AXSTicket.Status.Transferred && it.forwardedTo != null }.groupBy { it.forwardedTo!! }
                .map { (recipient, tickets) -> TransferredOrderInfo(order, recipient.transferActionId != null, tickets, recipient) }
        })
        .ifEmpty { listOf(null) }

    /** The shared tab: orders with tickets the user has shared; null when there is none. */
    fun shared(history: OrderHistory): List<AvailableOrderInfo?> =
        history.orders.filter { order -> order.tickets.any { it.status == AXSTicket.Status.Shared } }.map { AvailableOrderInfo(it) }.ifEmpty { listOf(null) }
}
