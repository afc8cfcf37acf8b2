package com.belrelia.sdk.ui.content.auth

import androidx.lifecycle.MutableLiveData
import com.belrelia.sdk.ui.base.template.BaseViewModel
import com.belrelia.sdk.ui.content.auth.base.AuthorizationState

/**
 * How another screen opens the auth screens: at sign-in or sign-up, with [authState] to hear how they end.
 */
class AuthViewModel(val mode: Mode, val authState: MutableLiveData<AuthorizationState>?) : BaseViewModel() {
    /**
     * SignIn is the mode used when AuthFragment gets no model.
     */
    enum class Mode { SignIn, SignUp }
}
