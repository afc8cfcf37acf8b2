/*
 * Handles a tap on the banner icon by running the shared hide callback and nothing else.
 */
package com.belrelia.sdk.ui.template.tickets

import com.belrelia.sdk.ui.template.AXSBanner

class ShowBannerIconAction(private val notification: AXSYourTicketsView.NotificationData,
                           private val onHide: () -> Unit) : (AXSBanner) -> Unit {
    override fun invoke(it: AXSBanner) {
        onHide.invoke()
    }
}
