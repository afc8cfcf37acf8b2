package com.belrelia.sdk.ui.template.tickets

/**
 * Predicate over shared-order items, the exact negation of SharedAdapterIsNull.
 */
object SharedAdapterIsNotNull : (AXSYourTicketsViewModel.AvailableOrderInfo?) -> Boolean {
    /** returns false if [AXSYourTicketsViewModel.AvailableOrderInfo] is null */
    override fun invoke(it: AXSYourTicketsViewModel.AvailableOrderInfo?): Boolean = it != null
}
