package com.belrelia.sdk.ui.content.auth.unverified

import androidx.lifecycle.MutableLiveData

import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.api.user.UserRepository
import com.belrelia.sdk.core.flows.AuthFlow
import com.belrelia.sdk.core.managers.locale.LocalesRepository
import com.belrelia.sdk.ui.base.utils.LoadableLiveData
import com.belrelia.sdk.ui.content.auth.base.AuthorizationState
import com.belrelia.sdk.ui.content.auth.base.BaseAuthViewModel

class UnverifiedEmailViewModel(
        authFlow: AuthFlow,
        val legalData: LocalesRepository.LegalData? = null,
        data: MutableLiveData<AuthorizationState>?,
        userRepository: UserRepository = AXSSDK.getUser(),
        private val localesRepository: LocalesRepository = AXSSDK.getLocales()
) : BaseAuthViewModel(data, userRepository) {

    companion object {
        private const val MAX_RESEND_ATTEMPTS = 3
    }

    /**
     * Seeded from the flow's verify-email attempts minus one, clamped to zero, so a flow reporting
     * 0 or 1 attempts starts here at 0 resends.
     */
    private var resendAttempts: Int = (authFlow.getVerifyEmailAttempts() - 1).coerceAtLeast(0)

    var hasFirstEmailSent: Boolean = false
        private set

    val accountLoader: LoadableLiveData<AuthFlow.RequirementResult> = LoadableLiveData(null)
    val emailSendingLoader: LoadableLiveData<ResendEmailResult> = LoadableLiveData(null)

    /**
     * Works on a clone, so requirement updates and sends made here do not touch the flow passed
     * in.
     */
    val flow = authFlow.clone()

    fun getSupportUrl(): String = localesRepository.getRegion().getHelpUrl()

    /**
     * Loads the email verification state, but only once a verification email has been sent here
     * and no load is already in progress.
     */
    fun loadEmailVerificationState() {
        // Skipped until a send here succeeds, so polling before any email went out does
        // nothing; also ignores calls while a load is running.
        if (!accountLoader.isLoading() && hasFirstEmailSent) {
            accountLoader.load(getScope()) {
                updateRequirement(flow, AuthFlow.Requirement.VerifyEmail) {
                    getEmailVerificationStatus()
                }
            }
        }
    }

    fun resendEmail() {
        emailSendingLoader.load(getScope()) {
            // Checked before sending: once 3 resends have counted, no further email is requested.
            if (resendAttempts >= MAX_RESEND_ATTEMPTS) {
                return@load ResendEmailResult.MaxResendAttemptsReached
            }

            // A failed send returns Error without counting, so failures do not use up the limit.
            if (flow.sendVerificationEmail().getStatus() == AuthFlow.Status.Error) {
                ResendEmailResult.Error
            } else {
                // Counter goes up only after a non-error send; the result maps 1, 2 and 3 to
                // EmailSent, SecondEmailSent and ThirdEmailSent.
                resendAttempts++
                // Any counted send opens the gate for loadEmailVerificationState.
                hasFirstEmailSent = true

                when (resendAttempts) {
                    1 -> ResendEmailResult.EmailSent
                    2 -> ResendEmailResult.SecondEmailSent
                    3 -> ResendEmailResult.ThirdEmailSent
                    else -> ResendEmailResult.MaxResendAttemptsReached
                }
            }
        }
    }

    /**
     * Outcome of one resendEmail call, published through emailSendingLoader.
     */
    sealed class ResendEmailResult {
        /** Sending the verification email failed with [AuthFlow.Status.Error] */
        object Error : ResendEmailResult()

        /** An email is sent to resend attempt number one  */
        object EmailSent : ResendEmailResult()

        /** An email is sent to resend attempt number two  */
        object SecondEmailSent : ResendEmailResult()

        /** An email is sent to resend attempt number three  */
        object ThirdEmailSent : ResendEmailResult()

        /** Maximum number of resend attempts is reached and no more email could be sent */
        object MaxResendAttemptsReached : ResendEmailResult()
    }
}
