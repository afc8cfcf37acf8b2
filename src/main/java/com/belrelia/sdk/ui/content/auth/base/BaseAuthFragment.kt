package com.belrelia.sdk.ui.content.auth.base

import com.belrelia.sdk.core.api.user.auth.AXSSignInError
import com.belrelia.sdk.core.flows.AuthFlow
import com.belrelia.sdk.core.managers.locale.LocalesRepository
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.template.BaseFragment
import com.belrelia.sdk.ui.base.utils.getNavController
import com.belrelia.sdk.ui.content.auth.newpassword.NewPasswordViewModel
import com.belrelia.sdk.ui.content.auth.signup.gdpr.GDPRAgreementViewModel
import com.belrelia.sdk.ui.content.auth.unverified.UnverifiedEmailViewModel
import com.belrelia.sdk.ui.content.auth.verify.VerifyAccountViewModel

/**
 * Base of the auth screens: each step's result leads to the screen of the next requirement, or ends the flow.
 */
abstract class BaseAuthFragment : BaseFragment() {
    /**
     * An error goes to [onError]; else the flow's pending requirement opens its screen, and without one
     * the flow ends.
     */
    protected fun processAuthResult(
        model: BaseAuthViewModel,
        result: AuthFlow.Result,
        flow: AuthFlow,
        legalData: LocalesRepository.LegalData?,
        onError: ((AXSSignInError?) -> Unit)? = null
    ) {
        // An error stops the flow here and opens no requirement screen. Without onError, the error
        // is dropped.
        if (result.status == AuthFlow.Status.Error) return onError?.invoke(result.error) ?: Unit
        val state = model.state
        // One requirement is handled per result. Its screen gets the same state, so the end of the
        // flow still reaches the screen that opened it.
        when (flow.pendingRequirement) {
            AuthFlow.Requirement.UpdatePassword ->
                getNavController().navigate(R.id.axs_new_password_fragment, NewPasswordViewModel(flow, legalData, state))
            AuthFlow.Requirement.Migration ->
                getNavController().navigate(R.id.axs_verify_account_fragment, VerifyAccountViewModel(flow, legalData, state))
            AuthFlow.Requirement.VerifyEmail ->
                getNavController().navigate(R.id.axs_unverified_email_fragment, UnverifiedEmailViewModel(flow, legalData, state))
            AuthFlow.Requirement.MarketingConsent ->
                getNavController().navigate(R.id.axs_gdpr_agreement_fragment, GDPRAgreementViewModel(flow, legalData, state))
            // With no requirement left, the flow is done.
            null -> finishAuthFlow(model)
        }
    }

    /** Hands the end of the flow to the screen that opened it and leaves the auth screens. */
    protected fun finishAuthFlow(model: BaseAuthViewModel) {
        // Being signed in decides which end is reported. A null state means nobody is listening.
        model.state?.value = if (model.isSignedIn) AuthorizationState.Authorized else AuthorizationState.Cancelled
        // This pops the whole auth graph, including its start screen.
        getNavController().navigateUp(R.id.axs_auth, inclusive = true)
    }
}
