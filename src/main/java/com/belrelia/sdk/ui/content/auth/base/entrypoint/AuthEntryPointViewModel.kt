package com.belrelia.sdk.ui.content.auth.base.entrypoint

import androidx.lifecycle.MutableLiveData
import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.api.user.UserRepository
import com.belrelia.sdk.core.managers.locale.LocalesRepository
import com.belrelia.sdk.ui.content.auth.base.AuthorizationState
import com.belrelia.sdk.ui.content.auth.base.BaseAuthViewModel

/**
 * Base of the sign-in and sign-up view models.
 */
abstract class AuthEntryPointViewModel(
    state: MutableLiveData<AuthorizationState>?,
    userRepository: UserRepository = AXSSDK.getUser(),
    protected val localesRepository: LocalesRepository = AXSSDK.getLocales()
) : BaseAuthViewModel(state, userRepository) {
    /** The help page on the backend's bot protection. */
    val distilHelpUrl: String get() = localesRepository.region.getHelpUrl()
}
