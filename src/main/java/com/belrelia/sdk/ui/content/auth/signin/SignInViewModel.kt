/*
 * Signs the user in by e-mail and password, by an outside service's token, or by biometrics that
 * replay stored credentials. Every path goes through the same AuthFlow and publishes its result on
 * loader. Messages for the screen go through a nullable notification that the screen can clear
 * once it is shown.
 */
package com.belrelia.sdk.ui.content.auth.signin

import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.flows.AuthFlow
import com.belrelia.sdk.core.managers.locale.LocalesRepository
import com.belrelia.sdk.core.models.AXSSocialLoginOption
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.data.Services
import com.belrelia.sdk.ui.base.utils.InputForm
import com.belrelia.sdk.ui.base.utils.LoadableLiveData
import com.belrelia.sdk.ui.content.auth.base.AuthorizationState
import com.belrelia.sdk.ui.content.auth.base.entrypoint.AuthEntryPointViewModel
import com.belrelia.sdk.ui.data.getUiPreferences
import com.belrelia.sdk.ui.template.biometric.BiometricPrompt

/**
 * Sign-in with e-mail and password, an outside service, or biometrics; [legalData] when already loaded.
 */
class SignInViewModel(val legalData: LocalesRepository.LegalData?, state: MutableLiveData<AuthorizationState>?) :
    AuthEntryPointViewModel(state) {
    val flow = AuthFlow(userRepository)
    val inputForm = InputForm()

    /** Error code 1: not an e-mail address. */
    val email = inputForm.register("") { if (EMAIL.matches(it)) 0 else 1 }
    /**
     * Error code 1: empty. Any non-empty text passes here.
     */
    val password = inputForm.register("") { if (it.isEmpty()) 1 else 0 }
    val lastUsedEmail: String? get() = userRepository.lastUsedEmail
    val loader = LoadableLiveData<AuthFlow.Result>(null)

    private val notification = MutableLiveData<SignIn.Notification?>()
    /**
     * Read-only view of the notification; only notify, clearNotification and init write it.
     */
    val notificationData: LiveData<SignIn.Notification?> get() = notification

    val isBioAuthSupported: Boolean get() = BiometricPrompt.canAuthenticate()
    val isMoreLoginWaysAvailable: Boolean get() = isLoginEnabled(AXSSocialLoginOption.BLIZZARD) || isLoginEnabled(AXSSocialLoginOption.APPLE)

    /** Biometric sign-in replays the credentials of the last e-mail sign-in, while My Account's switch is on. */
    private val bioAuthCredentials: Pair<String, String>?
        get() = userRepository.biometricCredentials?.takeIf { Services.getUiPreferences().bioAuthEnabled }
    /**
     * False when the device cannot authenticate, when no credentials are stored, or when the
     * preference switch is off.
     */
    val autoShowBioAuthPrompt: Boolean get() = isBioAuthSupported && bioAuthCredentials != null
    val bioAuthAlertMessage: String = AXSSDK.context.getString(R.string.axs_sign_in_bio_auth_not_set)

    init {
        if (userRepository.justSignedOut) {
            // The flag is cleared before the notice is posted, so it is shown once per sign-out.
            userRepository.justSignedOut = false
            notify(SignIn.Notification.JustSignedOut)
        }
    }

    fun notify(notification: SignIn.Notification) {
        this.notification.value = notification
    }

    fun clearNotification() {
        // Null means there is nothing to show.
        notification.value = null
    }

    /** Every outside service is offered. */
    fun isLoginEnabled(option: AXSSocialLoginOption): Boolean = true

    /**
     * Reads the form's current values at the moment of the call.
     */
    fun signIn() = signIn(email.value, password.value)

    fun signInWithFacebook(token: String, userId: String) = loader.load(scope) {
        // Facebook passes a user id and no URL, while Blizzard and Apple pass a URL and no user
        // id.
        flow.signInWith(AXSSocialLoginOption.FACEBOOK, token, userId, null)
    }

    fun signInWithBlizzard(token: String, url: String) = loader.load(scope) {
        flow.signInWith(AXSSocialLoginOption.BLIZZARD, token, null, url)
    }

    fun signInWithApple(token: String, url: String) = loader.load(scope) {
        flow.signInWith(AXSSocialLoginOption.APPLE, token, null, url)
    }

    /** Asks for the user's biometrics and then signs in; while biometric sign-in is not set up says so when [showNotSetAlert]. */
    fun loginWithBioAuth(fragment: Fragment, showNotSetAlert: Boolean = true) {
        // The credentials are read once, so the values used after the prompt are the ones found
        // here.
        val credentials = bioAuthCredentials
        if (credentials == null) {
            if (showNotSetAlert) notify(SignIn.Notification.BiometricNotSet)
            return
        }
        // A failed or cancelled recognition does nothing.
        BiometricPrompt.authenticate(fragment) { recognised -> if (recognised) signIn(credentials.first, credentials.second) }
    }

    /**
     * Shared by the form and by biometrics, so both publish on the same loader.
     */
    private fun signIn(email: String, password: String) = loader.load(scope) { flow.signIn(email, password) }

    companion object {
        val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
    }
}
