/*
 * Forwards a click on an available order to the owner's callback, unless itemData is null or the
 * holder reports its refund as refunded.
 */
package com.belrelia.sdk.ui.template.tickets

import android.view.View

class AvailableOrderClickListener(private val holder: AXSYourTicketsView.AvailableOrderListHolder)
    : View.OnClickListener {
    override fun onClick(view: View) {
        holder.itemData?.
        takeUnless { holder.isRefunded(it.order.refund) }?.
        let { holder.owner.onAvailableOrderClicked?.invoke(it.order) }
    }
}
