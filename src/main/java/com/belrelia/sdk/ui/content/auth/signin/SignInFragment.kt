/*
 * Runs the sign-in screen: it binds the e-mail and password fields to SignInViewModel, starts
 * password, social-provider and biometric sign-in, and shows SDK version, loading and banner
 * state. Each button calls into the model, and results come back through two observed streams. The
 * loader stream passes a finished result to processAuthResult, and the notification stream drives
 * the banner and the biometric alert. The lazily fetched model is shared with the forgot-password
 * and sign-up screens through its state and callbacks, so their outcomes can surface here.
 */
package com.belrelia.sdk.ui.content.auth.signin

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.api.user.auth.AXSSignInError
import com.belrelia.sdk.core.models.AXSSocialLoginOption
import com.belrelia.sdk.core.utils.so
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.utils.getNavController
import com.belrelia.sdk.ui.base.utils.getViewModel
import com.belrelia.sdk.ui.base.utils.observe
import com.belrelia.sdk.ui.base.utils.observeLater
import com.belrelia.sdk.ui.base.utils.ext.bind
import com.belrelia.sdk.ui.base.utils.ext.clearText
import com.belrelia.sdk.ui.base.utils.ext.hideKeyboard
import com.belrelia.sdk.ui.base.utils.ext.makeVisible
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrGone
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrInvisible
import com.belrelia.sdk.ui.base.utils.ext.postDelayed
import com.belrelia.sdk.ui.content.auth.base.entrypoint.AuthEntryPointFragment
import com.belrelia.sdk.ui.content.auth.signin.password.ForgotPasswordViewModel
import com.belrelia.sdk.ui.content.auth.signup.SignUpViewModel
import com.belrelia.sdk.ui.template.AXSBanner
import com.belrelia.sdk.ui.template.social.AppleDialog
import com.belrelia.sdk.ui.template.social.BlizzardDialog
import com.belrelia.sdk.ui.template.social.FacebookDialog
import kotlinx.android.synthetic.main.axs_auth_signin_fragment.*

internal class SignInFragment : AuthEntryPointFragment() {

    // Resolved on first access, so every use in this fragment goes to one SignInViewModel
    // instance.
    override val model: SignInViewModel by lazy {
        getViewModel(SignInViewModel::class, null)
    }

    // Set in init so the layout and the hidden toolbar and bottom bar are configured before any
    // view is created.
    init {
        configureFragment {
            toolbarVisible = false
            botBarVisible = false
            layout = R.layout.axs_auth_signin_fragment
        }
    }

    // Back first tries to pop up to the sign-up destination; only when that navigation returns
    // false does finishAuthFlow run.
    override fun onBackPressed(): Boolean {
        return getNavController().navigateUp(R.id.axs_sign_up_fragment, inclusive = false) ||
                finishAuthFlow(model).so(true)
    }

    override fun onResume() {
        super.onResume()
        // Reloads the account on every resume, including returns from the forgot-password and
        // sign-up screens.
        model.reloadAccount()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        axsSignInSdkVersion.text = context?.getString(R.string.axs_sign_in_sdk_version_format, AXSSDK.getVersion())

        axsSignInCloseBtn.setOnClickListener { onBackPressed() }

        // The forgot-password model gets this model's notify callback and shared state, so a reset
        // sent there can show up here as ResetPasswordSent.
        axsSignInResetPassword.setOnClickListener {
            getNavController().navigate(
                R.id.action_axs_sign_in_to_forgot_password,
                arg =
                ForgotPasswordViewModel(model::notify, model.state)
            )
        }

        // Clearing the notification right after starting sign-in drops any stale banner; the
        // outcome arrives later through the loader observer.
        axsSignInBtn.setOnClickListener {
            model.signIn()
            model.clearNotification()
            it?.hideKeyboard()
        }

        axsSignInWithFB.makeVisibleOrGone(model.isLoginEnabled(AXSSocialLoginOption.FACEBOOK))
        axsSignInWithFB.setOnClickListener {
            FacebookDialog().show(childFragmentManager) { _, data ->
                if (data != null)
                    model.signInWithFacebook(data.token, data.userId)
                else
                    showNotification(
                        NotificationData(
                            AXSBanner.Type.Warning,
                            getString(R.string.axs_app_unknown_error_action_close)
                        )
                    )
            }
        }

        axsSignInWithBioAuth.makeVisibleOrGone(model.isBioAuthSupported)
        axsSignInWithBioAuth.setOnClickListener {
            model.loginWithBioAuth(this)
        }

        // Shared by the redirect-based providers: the request starts only with a non-empty token
        // and a non-null url. For example, token "" with error "denied" shows "denied", and token
        // "" with no error shows the generic message.
        fun handleExternalSignInResult(
            token: String?,
            url: String?,
            error: String?,
            authRequestProvider: (token: String, url: String) -> Unit
        ) {
            if (token != null && token.isNotEmpty() && url != null)
                authRequestProvider.invoke(token, url)
            else when {
                error != null ->
                    showNotification(NotificationData(AXSBanner.Type.Warning, error))
                else -> showNotification(
                    NotificationData(
                        AXSBanner.Type.Warning,
                        getString(R.string.axs_app_unknown_error_action_close)
                    )
                )
            }
        }

        // Each entry holds the option, whether it is enabled and the action that opens its dialog;
        // the list is handed to SignInWaysDialog rather than shown as buttons here.
        val signInProviders = listOf(
            SignIn.ProviderData(
                AXSSocialLoginOption.BLIZZARD,
                model.isLoginEnabled(AXSSocialLoginOption.BLIZZARD)
            ) {
                BlizzardDialog().show(childFragmentManager) { _, data ->
                    handleExternalSignInResult(
                        data?.token, data?.redirectUrl, data?.error, model::signInWithBlizzard
                    )
                }
            },
            SignIn.ProviderData(
                AXSSocialLoginOption.APPLE,
                model.isLoginEnabled(AXSSocialLoginOption.APPLE)
            ) {
                AppleDialog().show(childFragmentManager) { _, data ->
                    handleExternalSignInResult(
                        data?.token, data?.redirectUrl, data?.error, model::signInWithApple
                    )
                }
            }
        )

        axsSignInMoreWays.makeVisibleOrGone(model.isMoreLoginWaysAvailable)
        axsSignInMoreWays.setOnClickListener {
            // Throws if the fragment is no longer attached to a fragment manager when tapped.
            SignInWaysDialog(signInProviders).show(fragmentManager!!, "signin")
        }

        // Sign-up receives the legal data and the same shared state object.
        axsSignInSignUp.setOnClickListener {
            getNavController().navigate(
                R.id.action_axs_sign_in_to_sign_up,
                arg = SignUpViewModel(model.legalData, state = model.state)
            )
        }

        // To hide keyboard on outside taps
        axsSignInContent.setOnTouchListener { v, _ -> (v?.hideKeyboard()).so(false) }

        // State 1 marks an invalid e-mail
        model.email.bind(this, axsSignInEmail) {
            // Any other field state shows no error text.
            if (it == 1) getString(R.string.axs_sign_in_email_error) else null
        }

        // The password field never shows a validation message.
        model.password.bind(this, axsSignInPassword) { null }

        model.inputForm.ready.observe(this) {
            axsSignInBtn.isEnabled = it
        }

        // Prefills the e-mail only when a previous address is known.
        model.lastUsedEmail?.let {
            axsSignInEmail.editText?.setText(it)
        }

        // While loading, the touch blocker covers the screen and the button turns invisible, so it
        // keeps its layout space. Once loading ends with data, processAuthResult handles it and
        // uses showError for failures.
        model.loader.observeLater(this) {
            axsSignInTouchBlocker.makeVisibleOrGone(it.isLoading)
            axsSignInProgress.makeVisibleOrInvisible(it.isLoading)

            axsSignInBtn.makeVisibleOrInvisible(!it.isLoading)

            if (!it.isLoading && it.data != null) {
                processAuthResult(model, it.data!!, model.flow, model.legalData, ::showError)
            }
        }

        // Each listed notification becomes a banner; any other value, BiometricNotSet included,
        // hides the banner.
        model.notificationData.observe(this) {
            when (it) {
                SignIn.Notification.ResetPasswordSent ->
                    NotificationData(
                        AXSBanner.Type.Info,
                        getString(R.string.axs_sign_in_notification_reset_password_email_sent)
                    )
                SignIn.Notification.Error ->
                    NotificationData(
                        AXSBanner.Type.Warning,
                        getString(R.string.axs_app_unknown_error_action_close)
                    )
                SignIn.Notification.JustSignedOut ->
                    NotificationData(
                        AXSBanner.Type.Info,
                        getString(R.string.axs_sign_in_notification_just_sing_out), autoHide = true
                    )
                else -> null
            }?.let { notificationData ->
                showNotification(notificationData)
            } ?: axsSignInBanner.hide()

            // BiometricNotSet also opens an alert with the model's message and a single dismiss
            // button.
            if (it == SignIn.Notification.BiometricNotSet)
                AlertDialog.Builder(context)
                    .setMessage(
                        model.bioAuthAlertMessage
                    )
                    .setPositiveButton(R.string.axs_sign_in_bio_auth_not_set_ok, null)
                    .show()
        }

        // Posted 10 ms later on the view rather than called straight from onViewCreated.
        if (model.autoShowBioAuthPrompt)
            view.postDelayed(10L) { model.loginWithBioAuth(this, false) }
    }

    // The password field is cleared on every failure. Invalid credentials show inline text,
    // keeping the previous text if the message is null; a distil block uses the dedicated banner;
    // anything else shows a warning banner.
    private fun showError(e: AXSSignInError?) {
        axsSignInPassword.editText?.clearText()

        if (e?.invalidCredentials == true) {
            e.message?.let { axsSignInError.text = it }
            axsSignInError.makeVisible()

        } else if (e?.distilBlocked == true) {
            showDistilError(axsSignInBanner)
        } else {
            showNotification(NotificationData(AXSBanner.Type.Warning, e?.message))
        }
    }

    // Banners stay until closed unless autoHide is set.
    data class NotificationData(
        val type: AXSBanner.Type,
        val message: String?,
        val autoHide: Boolean = false
    )

    // The banner is reset before each message, so no earlier type, icon or auto-hide carries over.
    // A null message falls back to the generic text, and the close icon also clears the model's
    // notification.
    private fun showNotification(data: NotificationData) {
        axsSignInBanner.reset()
            .message(
                data.type,
                data.message ?: getString(R.string.axs_app_unknown_error_action_close)
            )
            .apply {
                if (data.autoHide) autoHide()
                else icon(R.drawable.axs_ic_toolbar_close) {
                    model.clearNotification()
                }
            }
            .show()
    }
}
