package com.belrelia.sdk.ui.base.data.models

import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.models.OrderHistory
import com.belrelia.sdk.ui.base.template.BaseViewModel
import com.belrelia.sdk.ui.base.utils.LoadableLiveData
import kotlinx.coroutines.cancelChildren

/**
 * What the screens of one host activity share: the signed-in user's order history.
 */
class AppViewModel : BaseViewModel() {
    val orderHistoryTask = LoadableLiveData<OrderHistory>(null)

    val isOrderHistoryLoading: Boolean get() = orderHistoryTask.isLoading

    val orderHistory: OrderHistory? get() = orderHistoryTask.data

    /**
     * Loads the order history again unless a load runs, or even then when [force]d; a [silent] load shows
     * no loading state.
     */
    fun reloadOrderHistory(force: Boolean = false, silent: Boolean = false) {
        // A forced load while another runs starts a second one. Only the data is kept: a failed
        // fetch loads null and its error is dropped.
        if (force || !isOrderHistoryLoading) orderHistoryTask.load(scope, silent) { AXSSDK.user.tickets.getOrderHistory().data }
    }

    /** Stops the loads that run (at sign-out). */
    fun cancelAll() = scope.coroutineContext.cancelChildren()
}
