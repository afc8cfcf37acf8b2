/*
 * Runs the forced password change of an auth flow. Both typed passwords sit in one pair, so every
 * edit to either field checks all the password rules again, and the reset stays off until every
 * rule passes. resetPassword then hands the new password to the flow and publishes the outcome
 * through loader.
 */
package com.belrelia.sdk.ui.content.auth.newpassword

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.flows.AuthFlow
import com.belrelia.sdk.core.managers.locale.LocalesRepository
import com.belrelia.sdk.ui.base.utils.LoadableLiveData
import com.belrelia.sdk.ui.content.auth.base.AuthorizationState
import com.belrelia.sdk.ui.content.auth.base.BaseAuthViewModel
import com.belrelia.sdk.ui.content.auth.base.PasswordRequirement

/**
 * The forced password update of [flow]: the new password, typed twice, replaces the account's.
 */
class NewPasswordViewModel(flow: AuthFlow, legalData: LocalesRepository.LegalData?, data: MutableLiveData<AuthorizationState>?) :
    BaseAuthViewModel(data, AXSSDK.getUser()) {
    val workflow = flow
    val legals = LoadableLiveData<LocalesRepository.LegalData>(legalData)
    val loader = LoadableLiveData<AuthFlow.RequirementResult>(null)
    /**
     * Starts as two empty strings so the non-null reads in the accessors below always find a pair.
     */
    private val typed = MutableLiveData("" to "")

    var password: String
        get() = typed.value!!.first
        set(value) { typed.value = value to repeatedPassword }
    var repeatedPassword: String
        get() = typed.value!!.second
        set(value) { typed.value = password to value }

    val passedRequirements: LiveData<List<PasswordRequirement>> = Transformations.map(typed) { (first, second) ->
        PasswordRequirement.values().filter { it.validate(first, second) }
    }
    /**
     * True only when all five rules pass, Match included. For example, "Abcdefg1" typed twice
     * passes, while "abcdefg1" fails Uppercase and gives false.
     */
    val resetPasswordEnabled: LiveData<Boolean> = Transformations.map(passedRequirements) { it.size == PasswordRequirement.values().size }

    fun resetPassword() = loader.load(scope) {
        // The result's flag is true only for a Success status, and the flow's full result rides
        // along.
        workflow.updatePassword(password).let { AuthFlow.RequirementResult(it.status == AuthFlow.Status.Success, it) }
    }
}
