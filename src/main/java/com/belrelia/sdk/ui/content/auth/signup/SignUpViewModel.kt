/*
 * Collects the sign-up form, checks each field through InputForm, and calls the flow with the
 * values. It loads legal data itself when none is passed in. Consent rules depend on the region:
 * where marketing consent must be asked, the processing box is not required.
 */
package com.belrelia.sdk.ui.content.auth.signup

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import com.belrelia.sdk.core.flows.AuthFlow
import com.belrelia.sdk.core.managers.locale.LocalesRepository
import com.belrelia.sdk.ui.base.utils.InputForm
import com.belrelia.sdk.ui.base.utils.LoadableLiveData
import com.belrelia.sdk.ui.content.auth.base.AuthorizationState
import com.belrelia.sdk.ui.content.auth.base.PasswordRequirement
import com.belrelia.sdk.ui.content.auth.base.entrypoint.AuthEntryPointViewModel
import com.belrelia.sdk.ui.content.auth.signin.SignInViewModel

/**
 * Sign-up: the new account's name, e-mail and password, and the user's consent; [legalData] when
 * already loaded.
 */
class SignUpViewModel(legalData: LocalesRepository.LegalData?, state: MutableLiveData<AuthorizationState>?) :
    AuthEntryPointViewModel(state) {
    val flow = AuthFlow(userRepository)
    val legals = LoadableLiveData<LocalesRepository.LegalData>(legalData)
    val axsUrl: String get() = localesRepository.region.axsWebUrl

    /** Where marketing consent must be asked, the user agrees to the terms by signing up. */
    val needAskForGdpr = localesRepository.needAskForMarketingConsent()

    val inputForm = InputForm()
    /**
     * Error code 1: empty or only spaces.
     */
    val firstName = inputForm.register("") { if (it.isBlank()) 1 else 0 }
    val lastName = inputForm.register("") { if (it.isBlank()) 1 else 0 }

    /** Error code 1: not an e-mail address. */
    val email = inputForm.register("") { if (SignInViewModel.EMAIL.matches(it)) 0 else 1 }

    /** Error code 2: a password rule is not met. */
    val password = inputForm.register("") { if (RULES.all { rule -> rule.validate(it, it) }) 0 else 2 }
    /**
     * Error code 1 only where consent is not asked and the box is unticked. Where it is asked, the
     * box always passes.
     */
    val personalDataProcessingAccepted = inputForm.register(false) { if (it || needAskForGdpr) 0 else 1 }
    /**
     * Registered with no rule, so it never blocks the form.
     */
    val gdprAccepted = inputForm.register(false)
    val isFormReady: LiveData<Boolean> get() = inputForm.ready
    /**
     * The form has a single password field, so the password is checked against itself. For
     * example, "Password1" passes all four rules, while "password" fails Uppercase and Number.
     */
    val passedRequirements: LiveData<List<PasswordRequirement>> = Transformations.map(password) { typed ->
        RULES.filter { it.validate(typed, typed) }
    }
    val loader = LoadableLiveData<AuthFlow.Result>(null)

    init {
        // Fetches the legal data only when none was handed in.
        if (legalData == null) reloadLegalData()
    }

    fun reloadLegalData() = legals.load(scope) { localesRepository.fetchSupportedLocales() }

    fun signUp() = loader.load(scope) {
        // Marketing consent is sent as true only where it is asked and the box is ticked.
        flow.signUp(firstName.value, lastName.value, email.value, password.value, needAskForGdpr && gdprAccepted.value)
    }

    companion object {
        /**
         * Match is left out because there is no repeat field.
         */
        private val RULES = PasswordRequirement.values().filter { it != PasswordRequirement.Match }
    }
}
