/*
 * Holds the two password inputs, checks them again against a fixed list of requirements on every
 * change, and sends only the first one to the user repository when saving. Validation publishes
 * the passed requirements and a readiness flag, and save checks that flag before loading. A
 * successful response also triggers the callback given at construction.
 */
package com.belrelia.sdk.ui.content.account.info.password.create

import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.api.user.AXSChangePasswordError
import com.belrelia.sdk.core.api.user.UserRepository
import com.belrelia.sdk.core.models.UserPreference
import com.belrelia.sdk.core.networking.AXSResponse
import com.belrelia.sdk.ui.base.template.BaseViewModel
import com.belrelia.sdk.ui.base.utils.AppLiveData
import com.belrelia.sdk.ui.base.utils.LoadableLiveData
import com.belrelia.sdk.ui.base.utils.observeLoaded
import com.belrelia.sdk.ui.content.auth.base.PasswordRequirement

class CreatePasswordViewModel(
    private val passwordCreatedCallback: () -> Unit,
    private val userRepository: UserRepository = AXSSDK.getUser(),
) : BaseViewModel() {

    /**
     * Read once when the view model is created; the fragment leaves the screen if this is null.
     */
    val user: UserPreference? = userRepository.getProfile()

    val createState = LoadableLiveData<AXSResponse<Unit, AXSChangePasswordError>>(
       null,
    )

    val passedRequirements = AppLiveData(emptyList<PasswordRequirement>())
    var newPassword: String = ""
        set(value) {
            field = value
            // Validating in the setter keeps passedRequirements and isFormReady in step with every
            // edit to either field.
            validate()
        }
    var repeatPassword: String = ""
        set(value) {
            field = value
            validate()
        }
    val isFormReady = AppLiveData(false)

    init {
        // The creation callback runs only when a loaded response carries data; a failure leaves it
        // uncalled.
        createState.observeLoaded(this) {
            if (it?.data != null) {
                passwordCreatedCallback.invoke()
            }
        }
    }

    private fun validate() {
        // filter keeps the list order; for example, if only Length fails, four of five pass and
        // isFormReady becomes false.
        val passedRequirements = PASSWORD_REQUIREMENTS.filter { it.validate(newPassword, repeatPassword) }
        this.passedRequirements.value = passedRequirements
        isFormReady.value = passedRequirements.size == PASSWORD_REQUIREMENTS.size
    }

    fun save() {
        if (!isFormReady.value) {
            return
        }
        createState.load(scope) {
            // Only newPassword is sent; the repeat field matters only through the Match
            // requirement.
            userRepository.setPassword(
                password = newPassword
            ).execute()
        }
    }

    companion object {
        private val PASSWORD_REQUIREMENTS = listOf(
            PasswordRequirement.Uppercase,
            PasswordRequirement.Lowercase,
            PasswordRequirement.Number,
            PasswordRequirement.Length,
            PasswordRequirement.Match
        )
    }
}
