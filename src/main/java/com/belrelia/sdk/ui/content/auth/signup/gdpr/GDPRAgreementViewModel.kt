/*
 * Holds the state of the consent screen: the legal data, which is fetched on creation unless it
 * was passed in, a consent flag registered in an input form, and a loader for the sign-up result.
 * signUp sets marketing consent on a copy of the flow, using the loaded legal data.
 */
package com.belrelia.sdk.ui.content.auth.signup.gdpr

import androidx.lifecycle.MutableLiveData
import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.api.user.UserRepository
import com.belrelia.sdk.core.flows.AuthFlow
import com.belrelia.sdk.core.managers.locale.LocalesRepository
import com.belrelia.sdk.ui.base.utils.InputForm
import com.belrelia.sdk.ui.base.utils.LoadableLiveData
import com.belrelia.sdk.ui.content.auth.base.AuthorizationState
import com.belrelia.sdk.ui.content.auth.base.BaseAuthViewModel

class GDPRAgreementViewModel(
    private val flow: AuthFlow,
    val legalData: LocalesRepository.LegalData? = null,
    data: MutableLiveData<AuthorizationState>?,
    userRepository: UserRepository = AXSSDK.user,
    private val localesRepository: LocalesRepository = AXSSDK.locales
) : BaseAuthViewModel(data, userRepository) {
    /**
     * Set only by init(). Reading it earlier, as signUp does, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var workflow: AuthFlow

    val inputForm = InputForm()
    // Consent is pre-accepted when the region does not require asking for it
    val gdprAccepted = inputForm.register(!localesRepository.needAskForMarketingConsent())
    val legals = LoadableLiveData<LocalesRepository.LegalData>(legalData)
    val loader = LoadableLiveData<AuthFlow.Result>(null)

    init {
        // Passing legalData in skips this fetch.
        if (legals.data == null) reloadLegals()
    }

    fun getAxsUrl(): String {
        return localesRepository.region.axsWebUrl
    }

    fun init() {
        // Consent is set on this copy and never on flow itself.
        workflow = flow.clone()
    }

    fun reloadLegals() {
        legals.load(scope) { localesRepository.fetchSupportedLocales() }
    }

    fun signUp() {
        // Needs the legal data to be loaded, because the non-null assertion throws when it is
        // null.
        loader.load(scope) { workflow.setMarketingConsent(legals.data!!, gdprAccepted.value) }
    }

}
