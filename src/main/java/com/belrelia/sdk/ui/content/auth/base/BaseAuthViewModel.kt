package com.belrelia.sdk.ui.content.auth.base

import androidx.lifecycle.MutableLiveData
import com.belrelia.sdk.core.api.user.UserRepository
import com.belrelia.sdk.core.flows.AuthFlow
import com.belrelia.sdk.ui.base.template.BaseViewModel
import kotlinx.coroutines.launch

/**
 * Base of the auth screens' view models: [state] is where the flow's end is handed back.
 */
abstract class BaseAuthViewModel(data: MutableLiveData<AuthorizationState>?, protected val userRepository: UserRepository) :
    BaseViewModel() {
    val state: MutableLiveData<AuthorizationState>? = data

    val isSignedIn: Boolean get() = userRepository.isSignedIn

    /** Reads the signed-in account again. */
    open fun reloadAccount() {
        // Without a signed-in account there is nothing to reload. The result of the launched
        // reload is not kept here.
        if (userRepository.isSignedIn) scope.launch { userRepository.reloadAccount() }
    }

    /** Meets [requirement] of [flow] when [check] says it is met. */
    protected suspend fun updateRequirement(flow: AuthFlow, requirement: AuthFlow.Requirement, check: suspend () -> Boolean) =
        if (check()) AuthFlow.RequirementResult(true, flow.removeRequirement(requirement))
        else AuthFlow.RequirementResult(false, AuthFlow.Result(AuthFlow.Status.Success))

    /**
     * A null account from the reload counts as unverified, the same as a false flag.
     */
    protected suspend fun getEmailVerificationStatus(): Boolean = userRepository.reloadAccount()?.emailVerified == true
}
