/*
 * Holds the change-password form state. Setting either password revalidates it against five
 * requirements and publishes the passing ones, plus whether all of them pass. save() sends only
 * the new password to the user repository and reports loading and the result through changeState.
 */
package com.belrelia.sdk.ui.content.account.info.password.change

import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.api.user.AXSChangePasswordError
import com.belrelia.sdk.core.api.user.UserRepository
import com.belrelia.sdk.core.networking.AXSResponse
import com.belrelia.sdk.ui.base.template.BaseViewModel
import com.belrelia.sdk.ui.base.utils.AppLiveData
import com.belrelia.sdk.ui.base.utils.LoadableLiveData
import com.belrelia.sdk.ui.content.auth.base.PasswordRequirement

class ChangePasswordViewModel(
  private val userRepository: UserRepository = AXSSDK.getUser()
) : BaseViewModel() {

  companion object {
    /**
     * This order is kept in passedRequirements, and readiness requires every one of these entries.
     */
    private val PASSWORD_REQUIREMENTS = listOf(
      PasswordRequirement.Uppercase, PasswordRequirement.Lowercase,
      PasswordRequirement.Number, PasswordRequirement.Length,
      PasswordRequirement.Match
    )
  }

  val changeState = LoadableLiveData<AXSResponse<Unit, AXSChangePasswordError>>(null)

  var newPassword: String = ""
    set(value) {
      field = value
      validate()
    }
  var repeatPassword: String = ""
    set(value) {
      field = value
      validate()
    }
  val passedRequirements = AppLiveData<List<PasswordRequirement>>(emptyList())
  val isFormReady = AppLiveData<Boolean>(false)

  private fun validate() {
    passedRequirements.value = PASSWORD_REQUIREMENTS.filter {
      it.validate(newPassword, repeatPassword)
    }
    // Example: four of five passing gives 4 != 5, so the form is not ready.
    isFormReady.value = passedRequirements.value?.size == PASSWORD_REQUIREMENTS.size
  }

  fun save() {
    // Both a null and a false readiness stop here, so an unready form never sends a request.
    val isFormsReady = isFormReady.value ?: return
    if (!isFormsReady) return

    changeState.load(scope) {
      // Only newPassword is sent; repeatPassword serves validation alone.
      userRepository.changePassword(newPassword).execute()
    }
  }
}
