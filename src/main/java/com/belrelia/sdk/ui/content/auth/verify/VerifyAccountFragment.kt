/*
 * Shows the account-verification screen, reloads the account on every resume and lets the user
 * resend a verification email. Two view-model states drive the UI: the account loader and the
 * email-sending state. Each observer toggles the send button and progress bar while reading the
 * other state's loading flag, so the spinner stays visible while either one runs. Back, home and
 * the close button all remove the Migration requirement and pass the result to the shared
 * auth-flow processing, rather than just leaving the screen.
 */
package com.belrelia.sdk.ui.content.auth.verify

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.belrelia.sdk.core.flows.AuthFlow
import com.belrelia.sdk.core.utils.so
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.utils.lazyViewModel
import com.belrelia.sdk.ui.base.utils.observe
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrInvisible
import com.belrelia.sdk.ui.content.auth.base.BaseAuthFragment
import com.belrelia.sdk.ui.template.AXSBanner

class VerifyAccountFragment : BaseAuthFragment() {

    private val model by lazyViewModel<VerifyAccountViewModel>()

    init {
        configureFragment {
            setToolbarVisible(false)
            setBotBarVisible(false)

            setLayout(R.layout.axs_auth_verify_account_fragment)
        }
    }

    /** Removes [AuthFlow.Requirement.Migration], launches next [AuthFlow] steps */
    private fun continueAuthFlow() {
        // Removing Migration first means the processed result is the flow's remaining
        // requirements, not the loaded account.
        val result = model.getFlow().removeRequirement(AuthFlow.Requirement.Migration)
        processAuthResult(model, result, model.getFlow(), model.getLegalData())
    }

    private fun showError() {
        requireView().findViewById<AXSBanner>(R.id.axsVerifyAccountBanner)
                .reset()
                .message(AXSBanner.Type.Warning, getString(
                        R.string.axs_app_unknown_error_action_close
                ))
                .icon(R.drawable.axs_ic_toolbar_close)
                .show()
    }

    override fun onBackPressed(): Boolean {
        continueAuthFlow().so(true)
        // The press is always consumed, so the host never pops this fragment itself and the auth
        // flow picks the next screen.
        return true
    }

    override fun onHomePressed(): Boolean = onBackPressed()

    override fun onResume() {
        super.onResume()

        // Runs on every resume, not only on first creation, so the account state is fetched again
        // each time the screen returns to view.
        model.reloadAccount()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        model.getLoader().observe(this) { state ->

            requireView().findViewById<TextView>(R.id.axsVerifyAccountSendEmail)
                    .makeVisibleOrInvisible(!state.isLoading() && !model.getEmailSendingState().isLoading())

            requireView().findViewById<ProgressBar>(R.id.axsVerifyAccountProgress)
                    .makeVisibleOrInvisible(state.isLoading() || model.getEmailSendingState().isLoading())

            // Only a finished load with non-null data is processed; showError is passed as the
            // callback to processAuthResult.
            if (!state.isLoading() && state.getData() != null) {
                processAuthResult(model, state.getData()!!, model.getFlow(), model.getLegalData()) {
                    showError()
                }
            }
        }

        // The send button hides while either request runs, for example during an account reload
        // even when no email is being sent.
        model.getEmailSendingState().observe(this) { state ->

            requireView().findViewById<TextView>(R.id.axsVerifyAccountSendEmail)
                    .makeVisibleOrInvisible(
                            !state.isLoading() && !model.getLoader().isLoading()
                    )

            requireView().findViewById<ProgressBar>(R.id.axsVerifyAccountProgress)
                    .makeVisibleOrInvisible(
                            state.isLoading() || model.getLoader().isLoading()
                    )

            if (!state.isLoading() && state.getData() != null) {
                // The data is a Boolean: true shows an auto-hiding info banner, and false falls
                // through to the same warning banner as a failed account result.
                if (state.getData() == true) {
                    requireView().findViewById<AXSBanner>(R.id.axsVerifyAccountBanner)
                            .reset()
                            .message(AXSBanner.Type.Info, getString(
                                    R.string.axs_verify_account_notification_email_sent
                            ))
                            .autoHide()
                            .show()
                } else {
                    showError()
                }
            }
        }

        requireView().findViewById<ImageView>(R.id.axsVerifyAccountCloseBtn)
                .setOnClickListener {
                    continueAuthFlow()
                }

        requireView().findViewById<TextView>(R.id.axsVerifyAccountSendEmail)
                .setOnClickListener {
                    model.sendEmail()
                }
    }
}
