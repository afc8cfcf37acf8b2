/*
 * This action is the verify-email button callback, and it asks the model to send the verification
 * email.
 */
package com.belrelia.sdk.ui.template.tickets

class ShowVerifyEmailAction(private val action: ShowNotificationsAction) : () -> Unit {
    override fun invoke() = action.view.model.sendVerificationEmail()
}
