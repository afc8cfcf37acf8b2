package com.belrelia.sdk.ui.template.tickets

import android.view.View

/** Executed when a transferred order was clicked by user. **/
class TransferredOrderClickListener(private val holder: AXSYourTicketsView.TransferredOrderListHolder)
    : View.OnClickListener {
    /**
     * Transferred orders carry extra state, so the callback also gets the pending flag,
     * transferred tickets and recipient.
     */
    override fun onClick(view: View) {
        holder.itemData?.let {
            holder.owner.onTransferredOrderClicked?.invoke(it.order, it.pending, it.transferredTickets, it.forwardedTo)
        }
    }
}
