/*
 * Opens the learn-more URL through the view's optional web page callback, and passes empty text
 * when the URL is null.
 */
package com.belrelia.sdk.ui.template.tickets

class ShowLearnMoreAction(private val action: ShowNotificationsAction, private val learnMoreUrl: String?)
    : () -> Unit {
    override fun invoke() {
        action.view.onNavigateToWebPage?.invoke(learnMoreUrl ?: "")
    }
}
