/*
 * This action is the failed-history button callback, and it asks the view to reload order history.
 */
package com.belrelia.sdk.ui.template.tickets

class ShowReloadAction(private val action: ShowNotificationsAction) : () -> Unit {
    override fun invoke() = action.view.reloadOrderHistory()
}
