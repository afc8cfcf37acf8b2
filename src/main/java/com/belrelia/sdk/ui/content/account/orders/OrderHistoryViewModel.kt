/*
 * Loads the user's order history from the tickets repository and exposes it as loadable live data,
 * starting the first load on construction.
 */
package com.belrelia.sdk.ui.content.account.orders

import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.api.user.tickets.TicketsRepository
import com.belrelia.sdk.core.models.AXSOrder
import com.belrelia.sdk.ui.base.template.BaseViewModel
import com.belrelia.sdk.ui.base.utils.LoadableLiveData

internal class OrderHistoryViewModel(
    private val ticketsRepository: TicketsRepository = AXSSDK.getUser().tickets
) : BaseViewModel() {

    val orderHistory = LoadableLiveData<List<AXSOrder>?>(initialData = null)

    init {
        getSortedOrderHistory()
    }

    fun getSortedOrderHistory () {
        // Orders are sorted by event start with the latest first; a response lacking data or
        // orders yields null, which the fragment shows as the error state.
        orderHistory.load(scope, block = {
            ticketsRepository.getOrderHistory().data?.orders?.sortedByDescending { it.event.startDate }
        })
    }

}
