package com.belrelia.sdk.ui.content.tickets.share.review

import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.models.AXSOrder
import com.belrelia.sdk.core.models.AXSTicket
import com.belrelia.sdk.core.models.AXSTransferRecipient
import com.belrelia.sdk.ui.base.template.BaseViewModel
import com.belrelia.sdk.ui.base.utils.LoadableLiveData
import com.belrelia.sdk.ui.content.tickets.Tickets

/** The e-tickets [tickets] of [order] about to be shared with the recipient; [sharing] ends with true once they are. */
class ReviewShareViewModel(
    val order: AXSOrder,
    val tickets: List<AXSTicket>,
    val firstName: String,
    val lastName: String,
    val email: String,
    val onNotificationAction: ((Tickets.Notification) -> Unit)?
) : BaseViewModel() {
    /**
     * Null until share() first runs.
     */
    val sharing = LoadableLiveData<Boolean>(null)

    /**
     * True only when the call returns no error; with share = true the tickets are shared rather
     * than transferred.
     */
    fun share() = sharing.load(scope) {
        AXSSDK.user.tickets.transferTickets(order, tickets.map { it.id }, AXSTransferRecipient(email, firstName, lastName), share = true)
            .executeAsync().error == null
    }
}
