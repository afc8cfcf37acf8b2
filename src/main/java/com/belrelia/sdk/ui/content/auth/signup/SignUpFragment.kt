/*
 * Runs the sign-up screen by wiring form fields, consent checkboxes and password-requirement
 * indicators to SignUpViewModel and navigating on the results. Text typed into the fields goes
 * into the model through bind, and the model's observable state drives the screen: button
 * enablement, the legal-data loading states, the requirement ticks and the sign-up loader. Tapping
 * sign-up starts model.signUp(), and the loader observer passes the finished result to
 * processAuthResult. Failures come back through showError as banners. Processing that result needs
 * legal data to be loaded already, because it dereferences model.legals.data.
 */
package com.belrelia.sdk.ui.content.auth.signup

import android.os.Bundle
import android.view.View

import com.belrelia.sdk.core.api.user.auth.AXSSignInError
import com.belrelia.sdk.core.utils.so
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.utils.getNavController
import com.belrelia.sdk.ui.base.utils.lazyViewModel
import com.belrelia.sdk.ui.base.utils.observe
import com.belrelia.sdk.ui.base.utils.observeLater
import com.belrelia.sdk.ui.base.utils.ext.bind
import com.belrelia.sdk.ui.base.utils.ext.clearText
import com.belrelia.sdk.ui.base.utils.ext.hideKeyboard
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrGone
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrInvisible
import com.belrelia.sdk.ui.base.utils.ext.registerRequestFocusOnError
import com.belrelia.sdk.ui.base.utils.ext.setWithUrlHandling
import com.belrelia.sdk.ui.content.auth.base.PasswordRequirement
import com.belrelia.sdk.ui.content.auth.base.entrypoint.AuthEntryPointFragment
import com.belrelia.sdk.ui.content.auth.signin.SignInViewModel
import com.belrelia.sdk.ui.content.other.WebPageViewModel
import com.belrelia.sdk.ui.template.AXSBanner

import kotlinx.android.synthetic.main.axs_auth_signup_fragment.*

internal class SignUpFragment : AuthEntryPointFragment() {

    override val model: SignUpViewModel by lazyViewModel()

    init {
        configureFragment {
            toolbarVisible = true
            title = R.string.axs_sign_up_title
            botBarVisible = false
            layout = R.layout.axs_auth_signup_fragment
            homeIcon = R.drawable.axs_ic_toolbar_back
        }
    }

    // Goes back to the sign-in screen, leaving it on the stack. If navigateUp returns false, the
    // whole auth flow is finished instead.
    override fun onBackPressed() =
            if (!getNavController().navigateUp(fragmentId = R.id.axs_sign_in_fragment, inclusive = false)) {
                finishAuthFlow(model).so(true)
            } else
                true

    override fun onHomePressed() = onBackPressed()

    override fun onResume() {
        super.onResume()
        // Runs on every return to the screen, not only when it is first created.
        model.reloadAccount()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        model.isFormReady.observe(this) { isEnabled ->
            axsSignUpBtn.isEnabled = isEnabled
        }

        // Name fields never show an error message, whatever validation code they receive.
        model.firstName.bind(this, axsSignUpFirstName) { null }

        model.lastName.bind(this, axsSignUpLastName) { null }

        // Validation code 1 shows the e-mail error message
        model.email.bind(this, axsSignUpEmail) {
            when (it) {
                1 -> getString(R.string.axs_sign_up_email_error)
                else -> null
            }
        }

        // Validation code 2 shows the password error message
        model.password.bind(this, axsSignUpPassword) {
            when (it) {
                2 -> getString(R.string.axs_sign_up_password_error)
                else -> null
            }
        }

        model.inputForm.registerRequestFocusOnError(
            this,
            listOf(
                axsSignUpFirstName,
                axsSignUpLastName,
                axsSignUpEmail,
                axsSignUpPassword
            ),
            scrollView = axsSignUpContent
        )

        axsLoadableScreenReloadBtn.setOnClickListener {
            model.reloadLegalData()
        }

        // The three groups never show together. While loading, only the progress is shown. Once
        // loading ends, the content appears if data arrived, or otherwise the error group with the
        // reload button wired above.
        model.legals.observe(this) { legalDataState ->
            axsSignUpContentGroup.makeVisibleOrGone(!legalDataState.isLoading && legalDataState.data != null)
            axsLoadableScreenErrorGroup.makeVisibleOrGone(!legalDataState.isLoading && legalDataState.data == null)
            axsLoadableScreenProgress.makeVisibleOrGone(legalDataState.isLoading)

            if (!legalDataState.isLoading && legalDataState.data != null) {
                // The description is formatted with model.axsUrl and the privacy URL. Any link
                // tapped in it opens the in-app web page with an empty title.
                axsGdprDescription.setWithUrlHandling(this, getString(
                        R.string.axs_gdpr_agreement_description, model.axsUrl, legalDataState.data!!.privacyUrl)) { url ->
                    getNavController().navigate(action = R.id.action_axs_sign_up_to_web_page, arg = WebPageViewModel(url = url, title = "", needLogin = true))
                }
            }
        }

        // Each indicator is lit only when its requirement is in the set. An empty set turns all
        // four off.
        model.passedRequirements.observe(this) { satisfiedRequirements ->
            axsPasswordRequirementUppercase.isActivated = satisfiedRequirements.contains(PasswordRequirement.Uppercase)
            axsPasswordRequirementLowercase.isActivated = satisfiedRequirements.contains(PasswordRequirement.Lowercase)
            axsPasswordRequirementNumber.isActivated = satisfiedRequirements.contains(PasswordRequirement.Number)
            axsPasswordRequirementLength.isActivated = satisfiedRequirements.contains(PasswordRequirement.Length)
        }

        // Hides the sign-up button while a request runs and shows a spinner in its place. The
        // touch blocker stops input to the form during that time.
        model.loader.observeLater(this) { state ->

            axsSignUpTouchBlocker.makeVisibleOrGone(state.isLoading)
            axsSignUpProgress.makeVisibleOrInvisible(state.isLoading)
            axsSignUpBtn.makeVisibleOrInvisible(!state.isLoading)

            if (!state.isLoading && state.data != null) {
                // The !! on legals.data relies on the content group, which holds the sign-up form,
                // being visible only when legal data is present.
                processAuthResult(model, state.data!!, model.flow, model.legals.data!!, ::showError)
            }
        }

        // Touching the content hides the keyboard without consuming the event
        axsSignUpContent.setOnTouchListener { view, _ ->
            view?.hideKeyboard().so(false)
        }


        // Exactly one consent block is shown: the plain terms checkbox or the GDPR checkbox,
        // depending on needAskForGdpr.
        axsSignUpTermsContainer.makeVisibleOrGone(!model.needAskForGdpr)
        axsSignUpGdprContainer.makeVisibleOrGone(model.needAskForGdpr)
        axsSignUpTermsCheckbox.setOnCheckedChangeListener { _, isChecked ->
            model.personalDataProcessingAccepted.value = isChecked
        }
        axsGdprAcceptedCheckbox.setOnCheckedChangeListener { _, isChecked ->
            model.gdprAccepted.value = isChecked
        }

        axsSignUpTerms.setOnClickListener {
            getNavController().navigate(
                    action = R.id.action_axs_sign_up_to_web_page,
                    arg = WebPageViewModel(url = model.legals.data!!.termsUrl, title = getString(R.string.axs_sign_up_terms), needLogin = true)
            )
        }

        axsSignUpBtn.setOnClickListener {
            model.signUp()
            it?.hideKeyboard()
        }

        // Hands the legal data, which may still be null, and the current model state to the
        // sign-in screen.
        axsSignUpSignIn.setOnClickListener {
            getNavController().navigate(
                    action = R.id.action_axs_sign_up_to_sign_in,
                    arg = SignInViewModel(model.legals.data, model.state)
            )
        }
    }

    // An auto-closing banner hides itself. Otherwise a close icon is added so the user has to
    // dismiss it.
    private fun showError(message: String, type: AXSBanner.Type, autoClose: Boolean) {
        axsSignUpBanner.apply {
            if (autoClose) autoHide() else icon(R.drawable.axs_ic_toolbar_close)
            message(type, message).show()
        }
    }

    private fun showError(error: AXSSignInError?) {
        // The password is cleared for every error before a message is picked.
        axsSignUpPassword.editText?.clearText()
        // The checks run in this order. invalidCredentials shows an auto-closing "account already
        // exists" error. A distil block gets its own banner. A server message shows as a
        // persistent warning. A null error, or one with no message, falls through to the generic
        // retry warning.
        when {
            error?.invalidCredentials == true -> showError(getString(R.string.axs_sign_up_error_account_already_exist), AXSBanner.Type.Error, true)
            error?.distilBlocked == true -> showDistilError(axsSignUpBanner)
            error?.message != null -> showError(error.message!!, AXSBanner.Type.Warning, false)
            else -> {
                showError(getString(R.string.axs_app_unknown_error_action_retry), AXSBanner.Type.Warning, false)
            }
        }
    }
}
