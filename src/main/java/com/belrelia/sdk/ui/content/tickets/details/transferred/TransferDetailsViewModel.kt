package com.belrelia.sdk.ui.content.tickets.details.transferred

import com.belrelia.sdk.core.models.AXSOrder
import com.belrelia.sdk.core.models.AXSTicket
import com.belrelia.sdk.core.models.AXSTransferRecipient
import com.belrelia.sdk.ui.base.template.BaseViewModel
import com.belrelia.sdk.ui.content.tickets.Tickets

/**
 * The transfer details screen's data: [tickets] of [order] sent (or to be sent) to [recipient].
 */
class TransferDetailsViewModel(
    val mode: Mode,
    val order: AXSOrder,
    val tickets: List<AXSTicket>,
    val recipient: AXSTransferRecipient,
    val onNotificationAction: ((Tickets.Notification) -> Unit)? = null
) : BaseViewModel() {
    sealed class Mode {
        /** A transfer made; [pending] while the recipient has not taken it. */
        class Review(val pending: Boolean) : Mode()
    }
}
