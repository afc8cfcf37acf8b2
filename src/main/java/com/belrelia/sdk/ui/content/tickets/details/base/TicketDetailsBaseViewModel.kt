package com.belrelia.sdk.ui.content.tickets.details.base

import android.net.Uri
import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.models.AXSOrder
import com.belrelia.sdk.core.models.AXSTime
import com.belrelia.sdk.core.models.UserPreference
import com.belrelia.sdk.ui.base.template.BaseViewModel
import com.belrelia.sdk.ui.base.utils.LoadableLiveData
import com.belrelia.sdk.ui.content.tickets.Tickets
import kotlinx.coroutines.launch

/**
 * The order a ticket details screen shows (it follows the order's changes), its livestream, the back of
 * its tickets, and its refund; [onNotificationAction] tells Your Tickets what happened here.
 */
abstract class TicketDetailsBaseViewModel(order: AXSOrder, val onNotificationAction: ((Tickets.Notification) -> Unit)?) : BaseViewModel() {
    var order: AXSOrder = order
        protected set

    val livestreamUrl: String? get() = order.event.livestreamUrl
    val isLivestreamEnabled: Boolean get() = livestreamUrl != null
    val livestreamStartDate: AXSTime get() = order.event.startDate
    /**
     * Equal to the start date counts as started.
     */
    val isLivestreamStarted: Boolean get() = livestreamStartDate <= AXSTime.now

    fun prepareLivestreamUrl(url: String): Uri = Uri.parse(url)

    /** The HTML on the back of the order's tickets. */
    val ticketBack = LoadableLiveData(order.ticketBack)

    /** Whether the card shows its back, kept while the screen is made again. */
    var isFlipped = false

    val userProfile: UserPreference? get() = AXSSDK.user.getProfile()

    /** Whether the order's money has been asked back (or given away), which takes the tickets' validity. */
    val isRefundActivated: Boolean get() = order.refund.let { it != null && it.status != AXSOrder.Refund.Status.Available }

    /** Asks for the order's money back; [onResult] gets the changed order, or null when that failed. */
    fun requestRefund(onResult: (AXSOrder?) -> Unit) {
        scope.launch {
            // A failure gives null data, and the order is then left as it was.
            val changed = AXSSDK.user.tickets.requestRefund(order).executeAsync().data
            // The order is updated before onResult, so the callback reads the changed order.
            changed?.let { updateOrder(it) }
            onResult(changed)
        }
    }

    /**
     * An override that does not call super leaves order unchanged.
     */
    protected open fun updateOrder(order: AXSOrder) {
        this.order = order
    }
}
