package com.belrelia.sdk.ui.content.tickets.details.transferred

import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.models.AXSOrder
import com.belrelia.sdk.core.models.AXSTicket
import com.belrelia.sdk.core.models.AXSTransferRecipient
import com.belrelia.sdk.ui.base.template.BaseViewModel
import com.belrelia.sdk.ui.base.utils.LoadableLiveData
import com.belrelia.sdk.ui.content.tickets.Tickets

/**
 * The transfer details screen's data: [tickets] of [order] sent (or to be sent) to [recipient], and the
 * sending or its recall, which [loader] ends with true when it went through.
 */
class TransferDetailsViewModel(
    val mode: Mode,
    val order: AXSOrder,
    val tickets: List<AXSTicket>,
    val recipient: AXSTransferRecipient,
    val onNotificationAction: ((Tickets.Notification) -> Unit)? = null
) : BaseViewModel() {
    sealed class Mode {
        /** Tickets about to be sent. */
        object Preview : Mode()

        /** A transfer made; [pending] while the recipient has not taken it. */
        class Review(val pending: Boolean) : Mode()
    }

    val loader = LoadableLiveData<Boolean>(null)

    fun transfer() = attempt {
        // The ids of all the tickets go in one request; any error ends the loader with false.
        AXSSDK.user.tickets.transferTickets(order, tickets.map { it.id }, recipient, share = false).executeAsync().error == null
    }

    fun recall() = attempt {
        // Without a transfer action id there is nothing to recall, so this gives false and sends
        // no request.
        recipient.transferActionId?.let { AXSSDK.user.tickets.revokeTransfer(it).executeAsync().error == null } == true
    }

    /** Runs [block] in [loader] cleared first: the screen shows any outcome the loader holds, even while a retry runs. */
    private fun attempt(block: suspend () -> Boolean) {
        loader.clear()
        loader.load(scope, block = block)
    }
}
