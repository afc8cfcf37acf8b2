package com.belrelia.sdk.ui.content.account

import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.api.user.UserRepository
import com.belrelia.sdk.core.models.flashseats.User
import com.belrelia.sdk.ui.base.data.Services
import com.belrelia.sdk.ui.base.template.BaseViewModel
import com.belrelia.sdk.ui.base.utils.AppLiveData
import com.belrelia.sdk.ui.base.utils.LoadableLiveData
import com.belrelia.sdk.ui.content.auth.base.AuthorizationState
import com.belrelia.sdk.ui.data.getUiPreferences
import com.belrelia.sdk.ui.template.biometric.BiometricPrompt
import com.squareup.picasso.Picasso

/**
 * My Account: whether the user is signed in, the account with its mobile ID members and, where one member
 * can be paid out, that member's sales balance; the biometric sign-in setting; the screen's banner.
 */
class MyAccountViewModel(private val userRepository: UserRepository = AXSSDK.user) : BaseViewModel() {
    class Data(val authorized: Boolean, val userData: Account.UserData?)

    private val preferences = Services.getUiPreferences()

    /** How the sign-in or sign-up opened from here ended. */
    val authState = MutableLiveData<AuthorizationState>()
    val data = LoadableLiveData<Data>(null)
    val notificationData = AppLiveData<Account.Notification?>(null)
    val bioAuthEnabled = AppLiveData(preferences.bioAuthEnabled)
    val helpUrl: String get() = AXSSDK.locales.region.getHelpUrl()

    /** The members whose sales balance can be paid out to a bank account. */
    val allowedFSUsers: List<User> get() = data.data?.userData?.linkedUsers.orEmpty().filter { it.hasBankAccount }

    fun isBioAuthSupported() = BiometricPrompt.canAuthenticate()

    fun isSpecialThemeCustomized() = preferences.isSpecialThemeCustomized

    fun isCustomizationSupported() = !isSpecialThemeCustomized()

    fun notify(notification: Account.Notification) {
        notificationData.value = notification
    }

    fun clearNotification() {
        notificationData.value = null
    }

    /** Reads the account again (a changed password is told first), with the balance of a single member that can be paid out. */
    fun invalidateAuthState() {
        // The flag is cleared when the banner is raised, so a changed password is reported only
        // once.
        if (userRepository.passwordUpdated) {
            userRepository.passwordUpdated = false
            notify(Account.Notification.PasswordUpdated)
        }
        data.load(scope) {
            // When signed out, no account is read at all.
            if (!userRepository.isSignedIn) return@load Data(false, null)
            // The result of reloadAccount comes first and getProfile is the fallback. With
            // neither, the user still counts as signed in, with no account shown.
            val profile = userRepository.reloadAccount() ?: userRepository.getProfile() ?: return@load Data(true, null)
            val users = profile.linkedUsers.orEmpty()
            // A balance is read only when exactly one member has a bank account; none or several
            // give a null balance. A failed read raises LoadBalancesError and leaves the balance
            // null.
            val balance = users.filter { it.hasBankAccount }.singleOrNull()?.let { user ->
                userRepository.getBalance(user).data?.let { Account.Balance(user, it.balance) }
                    ?: null.also { notificationData.postValue(Account.Notification.LoadBalancesError) }
            }
            // The first member with an image supplies the picture. Picasso's get() downloads
            // synchronously, and a failure leaves the image null instead of failing the load.
            val image = users.firstNotNullOfOrNull { it.image }?.let { runCatching { Picasso.get().load(it).get() }.getOrNull() }
            Data(true, Account.UserData(profile.firstName, profile.lastName, profile.email, image, users, balance))
        }
    }

    /**
     * The balance is never read on its own; the whole account is read again.
     */
    fun reloadBalance() = invalidateAuthState()

    /** Turns biometric sign-in off, or on once the device's prompt has recognised a finger. */
    fun changeBioAuthEnabledState(fragment: Fragment) {
        // Turning biometric sign-in off needs no prompt.
        if (bioAuthEnabled.value) return setBioAuthEnabled(false)
        // The switch shows off while the prompt is open and turns on only if the prompt reports
        // success.
        bioAuthEnabled.value = false
        BiometricPrompt.authenticate(fragment) { setBioAuthEnabled(it) }
    }

    private fun setBioAuthEnabled(enabled: Boolean) {
        preferences.bioAuthEnabled = enabled
        bioAuthEnabled.value = enabled
    }
}
