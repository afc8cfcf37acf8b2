/*
 * Passed to the banner's auto-hide, it only runs the shared hide callback.
 */
package com.belrelia.sdk.ui.template.tickets

class ShowBannerHideAction(private val notification: AXSYourTicketsView.NotificationData,
                                    private val onHide: () -> Unit) : () -> Unit {
    override fun invoke() = onHide.invoke()
}
