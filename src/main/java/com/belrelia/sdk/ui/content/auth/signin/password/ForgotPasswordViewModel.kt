package com.belrelia.sdk.ui.content.auth.signin.password

import androidx.lifecycle.MutableLiveData
import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.ui.base.utils.InputForm
import com.belrelia.sdk.ui.base.utils.LoadableLiveData
import com.belrelia.sdk.ui.content.auth.base.AuthorizationState
import com.belrelia.sdk.ui.content.auth.base.BaseAuthViewModel
import com.belrelia.sdk.ui.content.auth.signin.SignIn
import com.belrelia.sdk.ui.content.auth.signin.SignInViewModel

/**
 * Asks for a password reset e-mail and tells the sign-in screen, through [notify], how that went.
 */
class ForgotPasswordViewModel(val notify: (SignIn.Notification) -> Unit, state: MutableLiveData<AuthorizationState>?) :
    BaseAuthViewModel(state, AXSSDK.getUser()) {
    val inputForm = InputForm()
    /**
     * Uses the same e-mail shape as sign-in, so an address accepted here is also accepted there.
     */
    val email = inputForm.register("") { if (SignInViewModel.EMAIL.matches(it)) 0 else 1 }

    /** True once the e-mail is sent, false when that failed. */
    val loader = LoadableLiveData<Boolean>(null)

    /**
     * The only test of success is that the response carries no error.
     */
    fun sendResetEmail() = loader.load(scope) { userRepository.resetPassword(email.value).error == null }
}
