package com.belrelia.sdk.ui.content.auth.verify

import androidx.lifecycle.MutableLiveData
import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.flows.AuthFlow
import com.belrelia.sdk.core.managers.locale.LocalesRepository
import com.belrelia.sdk.ui.base.utils.LoadableLiveData
import com.belrelia.sdk.ui.content.auth.base.AuthorizationState
import com.belrelia.sdk.ui.content.auth.base.BaseAuthViewModel

/**
 * The verification of a migrated account: a link e-mailed to the user verifies it, which the reload
 * of the account then finds.
 */
class VerifyAccountViewModel(
    private val flow: AuthFlow,
    private val legalData: LocalesRepository.LegalData?,
    data: MutableLiveData<AuthorizationState>?
) : BaseAuthViewModel(data, AXSSDK.getUser()) {
    private val loader = LoadableLiveData<AuthFlow.Result>(null)
    private val emailSendingState = LoadableLiveData<Boolean>(null)

    fun getFlow(): AuthFlow = flow
    fun getLegalData(): LocalesRepository.LegalData? = legalData

    /** The flow's result once the reload finds the account verified. */
    fun getLoader(): LoadableLiveData<AuthFlow.Result> = loader

    /** Whether the e-mail went out. */
    fun getEmailSendingState(): LoadableLiveData<Boolean> = emailSendingState

    /**
     * True only on Success; any other status counts as not sent.
     */
    fun sendEmail() = emailSendingState.load(scope) { flow.sendVerificationEmail().status == AuthFlow.Status.Success }

    /**
     * Overrides the base so the outcome lands in loader. An unverified account yields null, so the
     * screen stays where it is.
     */
    override fun reloadAccount() = loader.load(scope) {
        // Only a verified e-mail lifts the Migration requirement.
        if (getEmailVerificationStatus()) flow.removeRequirement(AuthFlow.Requirement.Migration) else null
    }
}
