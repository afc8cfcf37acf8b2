/*
 * This action is the no-internet banner's button callback, and it opens mobile ID on the view.
 */
package com.belrelia.sdk.ui.template.tickets

class ShowOpenMobileIdAction(private val action: ShowNotificationsAction) : () -> Unit {
    override fun invoke() = action.view.openMobileId()
}
