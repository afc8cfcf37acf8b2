package com.belrelia.sdk.ui.template.tickets

object SharedAdapterIdProvider : (AXSYourTicketsViewModel.AvailableOrderInfo?) -> Long {
    /** returns the hash of the order id of [AXSYourTicketsViewModel.AvailableOrderInfo], or 0 */
    override fun invoke(it: AXSYourTicketsViewModel.AvailableOrderInfo?): Long {
        // Hash of the order id widened to Long; null info, order or id all map to 0, so such items
        // share one id.
        return it?.order?.id?.hashCode()?.toLong() ?: 0
    }
}
