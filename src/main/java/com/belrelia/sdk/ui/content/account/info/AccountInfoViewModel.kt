/*
 * Starts from the profile returned by getProfile and keeps it in userAccount, which the Facebook
 * calls replace whenever they return data. The zip code field is seeded from that profile and must
 * be exactly five digits. save records whether the call returned data. fbState is recomputed from
 * userAccount after each call, so it follows the returned profile rather than the call's success.
 */
package com.belrelia.sdk.ui.content.account.info

import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.api.user.AXSChangePasswordError
import com.belrelia.sdk.core.api.user.UserRepository
import com.belrelia.sdk.core.models.UserPreference
import com.belrelia.sdk.core.networking.AXSResponse
import com.belrelia.sdk.ui.base.template.BaseViewModel
import com.belrelia.sdk.ui.base.utils.AppLiveData
import com.belrelia.sdk.ui.base.utils.InputForm
import com.belrelia.sdk.ui.base.utils.LoadableLiveData
import kotlinx.coroutines.launch

/**
 * The signed-in account: its names and e-mail, its zip code (saved on [save]), its link to Facebook, and
 * signing out.
 */
class AccountInfoViewModel(private val userRepository: UserRepository = AXSSDK.user) : BaseViewModel() {
    enum class FBState { Connected, Disconnected, Processing }

    val userAccount = AppLiveData(userRepository.getProfile())
    val inputForm = InputForm()
    /**
     * A missing zip code gives an empty field, which fails the five-digit check with code 1.
     */
    val zipCode = inputForm.register(userAccount.value?.zipCode.orEmpty()) { if (ZIP_CODE.matches(it)) 0 else 1 }
    val fbState = AppLiveData(facebookState())
    val saveState = LoadableLiveData<Boolean>(null)

    fun save() = saveState.load(scope) { userRepository.saveZipCode(zipCode.value).data != null }

    fun logout() = userRepository.logout()

    fun connectFacebook(userId: String) = changeFacebook { userRepository.connectFacebook(userId) }

    fun disconnectFacebook() = changeFacebook { userRepository.disconnectFacebook() }

    private fun changeFacebook(call: suspend () -> AXSResponse<UserPreference, AXSChangePasswordError>) {
        // Processing is set before the call is launched. A call that returns no data leaves
        // userAccount unchanged, so fbState goes back to its previous value.
        fbState.value = FBState.Processing
        scope.launch {
            call().data?.let { userAccount.value = it }
            fbState.value = facebookState()
        }
    }

    private fun facebookState() = if (userAccount.value?.facebookConnected == true) FBState.Connected else FBState.Disconnected

    private companion object {
        val ZIP_CODE = Regex("\\d{5}")
    }
}
