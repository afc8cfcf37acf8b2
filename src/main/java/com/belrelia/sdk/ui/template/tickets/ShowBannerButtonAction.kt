/*
 * Handles the banner button by running the notification's optional button callback first, then the
 * shared hide callback.
 */
package com.belrelia.sdk.ui.template.tickets

import com.belrelia.sdk.ui.template.AXSBanner

class ShowBannerButtonAction(private val notification: AXSYourTicketsView.NotificationData,
                             private val onHide: () -> Unit) : (AXSBanner) -> Unit {
    override fun invoke(it: AXSBanner) {
        notification.onButtonClick?.invoke()
        onHide.invoke()
    }
}
