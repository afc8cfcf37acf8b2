/*
 * Keeps the charity picked on the donation page and sends the donation request for the order
 * through TicketsRepository. donate() loads into donationProgress within scope. The result is null
 * when no charity is selected or the response has no data. Otherwise the result is Unit, and the
 * optional callback first receives RefundDonated.
 */
package com.belrelia.sdk.ui.content.tickets.details.donations

import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.api.user.tickets.TicketsRepository
import com.belrelia.sdk.core.models.AXSCharity
import com.belrelia.sdk.core.models.AXSOrder
import com.belrelia.sdk.ui.base.template.BaseViewModel
import com.belrelia.sdk.ui.base.utils.AppLiveData
import com.belrelia.sdk.ui.base.utils.LoadableLiveData
import com.belrelia.sdk.ui.content.tickets.Tickets

class DonationsViewModel(
    val order: AXSOrder,
    private val onNotificationAction: ((Tickets.Notification) -> Unit)? = null,
    private val ticketsRepository: TicketsRepository = AXSSDK.user.tickets
) : BaseViewModel() {

    val selectedCharity = AppLiveData<AXSCharity?>(null)
    val donationProgress = LoadableLiveData<Unit?>(null)

    fun donate() {
        donationProgress.load(scope) {
            selectedCharity.value?.let { charity ->
                val donationResponse = ticketsRepository.requestDonation(order, charity.id).executeAsync()
                if (donationResponse.data != null) {
                    onNotificationAction?.invoke(Tickets.Notification.RefundDonated(charity))
                }
                // Reduces any response data to Unit, so observers see only success or failure.
                donationResponse.data?.let { Unit }
            }
        }
    }

    val donationsUrl get() = ticketsRepository.donationsUrl

    fun selectCharity(charity: AXSCharity?) {
        // postValue is used because calls arrive from the WebView's bridge thread.
        selectedCharity.postValue(charity)
    }
}
