package com.belrelia.sdk.ui.content.tickets

import com.belrelia.sdk.core.models.AXSCharity

/**
 * What the tickets screens tell Your Tickets, to be shown in its banner.
 */
object Tickets {
    /**
     * Sealed, so an exhaustive when over these kinds must be updated whenever a kind is added.
     */
    sealed class Notification {
        /** The orders changed: Your Tickets reads them again. */
        object OrderHistoryInvalidated : Notification()
        class RefundDonated(val charity: AXSCharity?) : Notification()
        object VerificationEmailSent : Notification()
        object NoInternet : Notification()
        object OrderHistoryFailed : Notification()
        object AccountVerificationRequired : Notification()
    }
}
