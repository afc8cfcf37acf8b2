package com.belrelia.sdk.ui.template.tickets

import android.view.View

/** Executed when a shared order was clicked by user. **/
class SharedOrderClickListener(private val holder: AXSYourTicketsView.SharedOrderListHolder)
    : View.OnClickListener {
    /**
     * Unlike available orders, no refund check is made here; a missing item or callback makes the
     * click a no-op.
     */
    override fun onClick(view: View) {
        holder.itemData?.
        let { holder.owner.onSharedOrderClicked?.invoke(it.order) }
    }
}
