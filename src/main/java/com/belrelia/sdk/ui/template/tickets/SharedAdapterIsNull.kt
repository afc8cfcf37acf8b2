/*
 * A predicate that is true only when the order info is null.
 */
package com.belrelia.sdk.ui.template.tickets

object SharedAdapterIsNull : (AXSYourTicketsViewModel.AvailableOrderInfo?) -> Boolean {
    override fun invoke(it: AXSYourTicketsViewModel.AvailableOrderInfo?): Boolean = it == null
}
