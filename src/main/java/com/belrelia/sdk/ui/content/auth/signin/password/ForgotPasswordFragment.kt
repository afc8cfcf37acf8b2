/*
 * Asks for a password reset e-mail and returns to sign-in once that is done. The send button
 * follows the form's validity. While the request runs, a spinner takes the button's place. When it
 * ends, the outcome goes to sign-in as a notification before the screen closes.
 */
package com.belrelia.sdk.ui.content.auth.signin.password

import android.os.Bundle
import android.view.View
import android.widget.Button
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.template.BaseFragment
import com.belrelia.sdk.ui.base.utils.ext.bind
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrInvisible
import com.belrelia.sdk.ui.base.utils.getViewModel
import com.belrelia.sdk.ui.base.utils.observeLater
import com.belrelia.sdk.ui.content.auth.signin.SignIn

/**
 * The forgot-password screen: sends the reset e-mail, then goes back to sign-in, which tells the outcome.
 */
class ForgotPasswordFragment : BaseFragment() {
    private val model by lazy { getViewModel(ForgotPasswordViewModel::class, null) }

    init {
        configureFragment {
            layout = R.layout.axs_auth_forgot_password_fragment
            title = R.string.axs_forgot_password_title
            homeIcon = R.drawable.axs_ic_toolbar_back
            botBarVisible = false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val send = view.findViewById<Button>(R.id.axsForgotPasswordSendBtn)
        // An invalid address shows the e-mail error text.
        model.email.bind(this, view.findViewById(R.id.axsForgotPasswordEmail)) {
            getString(R.string.axs_sign_in_email_error)
        }
        // Send is enabled only while the e-mail passes the address check.
        model.inputForm.ready.observe(viewLifecycleOwner) { send.isEnabled = it }
        // Loading hides the button, so it cannot be tapped again while a request runs.
        send.setOnClickListener { model.sendResetEmail() }
        model.loader.observeLater(viewLifecycleOwner) { state ->
            send.makeVisibleOrInvisible(!state.isLoading)
            view.findViewById<View>(R.id.axsForgotPasswordProgress).makeVisibleOrInvisible(state.isLoading)
            if (state.isLoading) return@observeLater
            // Only a true result counts as sent. False or null both report Error.
            model.notify(if (state.data == true) SignIn.Notification.ResetPasswordSent else SignIn.Notification.Error)
            // Leaves as soon as the result arrives, and the sign-in screen shows the notification.
            navigateUp()
        }
    }
}
