/*
 * Shows the screen that waits for the user to verify their email during an auth flow, and lets
 * them send or resend the verification email. A periodic timer and onResume both ask the view
 * model to reload verification state. The fragment observes two loaders, one for account state and
 * one for email sending. Each observer sets the shared resend group and progress bar from both
 * loaders' loading flags, so neither observer overrides the other. Once verification completes,
 * polling stops and a success banner passes the result to the base class's auth handling when it
 * auto-hides.
 */
package com.belrelia.sdk.ui.content.auth.unverified

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.belrelia.sdk.core.flows.AuthFlow
import com.belrelia.sdk.core.utils.SpannableBuilder
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.utils.CoroutineTimer
import com.belrelia.sdk.ui.base.utils.UI
import com.belrelia.sdk.ui.base.utils.getNavController
import com.belrelia.sdk.ui.base.utils.getViewModel
import com.belrelia.sdk.ui.base.utils.observe
import com.belrelia.sdk.ui.base.utils.observeLater
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrGone
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrInvisible
import com.belrelia.sdk.ui.content.auth.base.BaseAuthFragment
import com.belrelia.sdk.ui.content.auth.unverified.UnverifiedEmailViewModel.ResendEmailResult
import com.belrelia.sdk.ui.content.other.WebPageViewModel
import com.belrelia.sdk.ui.template.AXSBanner

class UnverifiedEmailFragment : BaseAuthFragment() {

    companion object {
        /**
         * Passed as both arguments of the polling timer below.
         */
        private const val EMAIL_VERIFICATION_PERIOD = 5000L
    }

    /**
     * Resolved lazily on first access instead of during construction; the timer callback,
     * observers and click listeners all share this one instance.
     */
    private val model: UnverifiedEmailViewModel by lazy { getViewModel(UnverifiedEmailViewModel::class, null) }

    /**
     * Each period reloads verification state; started at the end of onViewCreated and stopped only
     * when the requirement is reported completed.
     */
    private val timer = CoroutineTimer(EMAIL_VERIFICATION_PERIOD, EMAIL_VERIFICATION_PERIOD)
        .onPeriod { model.loadEmailVerificationState() }

    init {
        configureFragment {
            botBarVisible = false
            layout = R.layout.axs_auth_unverified_email_fragment
            homeIcon = R.drawable.axs_ic_toolbar_close
            toolbarVisible = true
        }
    }

    /**
     * Hands the completed requirement to the base class handler with the model's flow and legal
     * data; any error reported there shows the generic warning banner.
     */
    private fun processAuthResult(result: AuthFlow.RequirementResult) =
        processAuthResult(
            model = model,
            result = result.result,
            flow = model.flow,
            legalData = model.legalData,
            onError = { showError() }
        )

    /**
     * The banner is reset before each new message so content from an earlier message is replaced.
     */
    private fun showError() {
        requireView().findViewById<AXSBanner>(R.id.axsUnverifiedEmailBanner)
            .reset()
            .message(
                AXSBanner.Type.Warning,
                getString(R.string.axs_app_unknown_error_action_close)
            )
            .icon(R.drawable.axs_ic_toolbar_close)
            .show()
    }

    override fun onBackPressed(): Boolean {
        // Once verified, back is consumed with no navigation, so the screen stays while the
        // success banner waits to auto-hide.
        if (model.accountLoader.data?.requirementCompleted == true) return true

        // The email requirement is dropped from the flow before leaving this screen.
        model.flow.removeRequirement(AuthFlow.Requirement.VerifyEmail)
        // Fall back to the next destination only when navigating up to the previous one did not succeed
        getNavController().navigateUp(R.id.axs_sign_in_fragment).takeIf { it }
            ?: getNavController().navigateUp(R.id.axs_sign_up_fragment).takeIf { it }
            ?: getNavController().navigateUp(R.id.axs_auth)

        // Reports the event handled whether or not any navigateUp call succeeded.
        return true
    }

    /**
     * The close icon in the toolbar behaves exactly like back.
     */
    override fun onHomePressed(): Boolean = onBackPressed()

    override fun onResume() {
        super.onResume()
        // Reloads on every resume instead of waiting for the next timer tick.
        model.loadEmailVerificationState()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        model.accountLoader.observeLater(this) { state ->
            requireView().findViewById<LinearLayout>(R.id.axsUnverifiedEmailResendGroup)
                .makeVisibleOrInvisible(!state.isLoading && !model.emailSendingLoader.isLoading)

            requireView().findViewById<ProgressBar>(R.id.axsUnverifiedEmailProgress)
                .makeVisibleOrInvisible(state.isLoading || model.emailSendingLoader.isLoading)

            val result = state.data
            // Nothing more to act on while loading or before any data arrives; only the visibility
            // updates above apply.
            if (state.isLoading || result == null) return@observeLater
            // Polling stops first so no further reloads replace this result while the banner is
            // showing.
            if (result.requirementCompleted) {
                timer.stop()

                val messageData = listOf(
                    SpannableBuilder.SpanData(context?.getString(R.string.axs_auth_notification_success_header), font = R.font.axs_sdk_font_bold),
                    SpannableBuilder.SpanData(context?.getString(R.string.axs_auth_notification_email_verified_message))
                )

                requireView().findViewById<AXSBanner>(R.id.axsUnverifiedEmailBanner)
                    .reset()
                    .message(AXSBanner.Type.Success, SpannableBuilder.buildSpannable(context!!, messageData))
                    .autoHide { processAuthResult(result) }
                    .show()
            } else if (result.result.status == AuthFlow.Status.Error) {
                // A failed check shows the generic warning, but polling keeps running.
                showError()
            }
        }

        // The resend group appears only after the first email was sent and the send button only
        // before, so exactly one of them shows when idle; the description group uses gone so it
        // takes no space.
        model.emailSendingLoader.observe(this) { result ->
            requireView().findViewById<LinearLayout>(R.id.axsUnverifiedEmailResendGroup)
                .makeVisibleOrInvisible(!result.isLoading && !model.accountLoader.isLoading && model.hasFirstEmailSent)

            requireView().findViewById<ProgressBar>(R.id.axsUnverifiedEmailProgress)
                .makeVisibleOrInvisible(result.isLoading || model.accountLoader.isLoading)

            requireView().findViewById<Button>(R.id.axsUnverifiedEmailSendEmail)
                .makeVisibleOrInvisible(!result.isLoading && !model.hasFirstEmailSent)

            requireView().findViewById<LinearLayout>(R.id.axsUnverifiedEmailDescGroup)
                .makeVisibleOrGone(!result.isLoading && model.hasFirstEmailSent)

            // Banner changes happen only once sending has finished.
            if (result.isLoading) return@observe

            when (result.data) {
                // No result yet, so any earlier banner is hidden.
                null -> requireView().findViewById<AXSBanner>(R.id.axsUnverifiedEmailBanner).hide()
                ResendEmailResult.Error -> showError()
                // The first send needs no banner; the layout switch above already reflects it.
                ResendEmailResult.EmailSent -> Unit
                // Later sends get banners that escalate from success to warning to the
                // max-attempts message.
                ResendEmailResult.SecondEmailSent -> requireView().findViewById<AXSBanner>(R.id.axsUnverifiedEmailBanner)
                    .reset()
                    .message(AXSBanner.Type.Success, getString(R.string.axs_unverified_email_banner_sent_first))
                    .show()
                ResendEmailResult.ThirdEmailSent -> requireView().findViewById<AXSBanner>(R.id.axsUnverifiedEmailBanner)
                    .reset()
                    .message(AXSBanner.Type.Warning, getString(R.string.axs_unverified_email_banner_sent_second))
                    .show()
                ResendEmailResult.MaxResendAttemptsReached -> {
                    val messageData = listOf(
                        SpannableBuilder.SpanData(getString(R.string.axs_unverified_email_banner_sent_max_attempts_text)),
                        SpannableBuilder.SpanData(
                            string = getString(R.string.axs_unverified_email_banner_sent_max_attempts_support),
                            font = R.font.axs_sdk_font_bold,
                            underline = true
                        ) {
                            // The bold underlined support span is clickable and opens the model's
                            // support URL in the web page screen.
                            getNavController().navigate(
                                R.id.action_unverified_account_to_web_page,
                                WebPageViewModel(model.getSupportUrl(), "", true)
                            )
                        }
                    )

                    requireView().findViewById<AXSBanner>(R.id.axsUnverifiedEmailBanner)
                        .reset()
                        .message(AXSBanner.Type.Warning, SpannableBuilder.buildSpannable(context!!, messageData))
                        .show()
                }
            }
        }

        // Resend Email
        requireView().findViewById<TextView>(R.id.axsUnverifiedEmailResendEmail).setOnClickListener {
            // Both buttons call the same method; the model decides which ResendEmailResult
            // follows, and this fragment only renders it.
            model.resendEmail()
        }

        requireView().findViewById<Button>(R.id.axsUnverifiedEmailSendEmail).setOnClickListener {
            model.resendEmail()
        }

        // Polling starts only after the observers and click listeners are in place, so each reload
        // result reaches the account observer.
        timer.start(scope, UI)
    }
}
