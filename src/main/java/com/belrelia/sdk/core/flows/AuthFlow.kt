package com.belrelia.sdk.core.flows

import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.api.user.UserRepository
import com.belrelia.sdk.core.api.user.auth.AXSSignInError
import com.belrelia.sdk.core.api.user.auth.Session
import com.belrelia.sdk.core.managers.locale.LocalesRepository
import com.belrelia.sdk.core.models.AXSSocialLoginOption
import com.belrelia.sdk.core.networking.AXSResponse

/**
 * One sign-in or sign-up: the result of signing in, and the requirements the account still has to meet
 * (each one a step of its own) before the flow is done.
 */
class AuthFlow(private val userRepository: UserRepository = AXSSDK.getUser()) : Cloneable {
    /**
     * The requirements stay in the order the backend gave them, and pendingRequirement is the
     * first of them.
     */
    private var requirements = ArrayList<Requirement>()
    /**
     * This is the result of the start: removeRequirement hands it back, never the result of the
     * latest step.
     */
    private var result = Result(Status.Success)
    private var verifyEmailAttempts = 0

    /** The requirement whose step comes next; null once the flow is done. */
    val pendingRequirement: Requirement? get() = requirements.firstOrNull()

    /**
     * clone copies fields shallowly. The list is copied so each flow removes requirements on its
     * own, while both share the repository.
     */
    public override fun clone(): AuthFlow = (super.clone() as AuthFlow).also { it.requirements = ArrayList(requirements) }

    /** Drops [requirement], met or skipped, and gives the flow's result. */
    fun removeRequirement(requirement: Requirement): Result {
        // Removing a requirement that is not in the list changes nothing.
        requirements.remove(requirement)
        return result
    }

    /** How many verification e-mails this flow has sent. */
    fun getVerifyEmailAttempts(): Int = verifyEmailAttempts

    suspend fun signIn(email: String, password: String): Result = start(userRepository.signIn(email, password))

    /** Signs in with an outside service's [token]; [userId] or [redirectUrl] as that service gives them. */
    suspend fun signInWith(option: AXSSocialLoginOption, token: String, userId: String?, redirectUrl: String?): Result =
        start(userRepository.signInWith(option, token, userId, redirectUrl))

    suspend fun signUp(firstName: String, lastName: String, email: String, password: String, marketingConsent: Boolean): Result =
        start(userRepository.signUp(firstName, lastName, email, password, marketingConsent))

    suspend fun updatePassword(password: String): Result = step(userRepository.updatePassword(password), Requirement.UpdatePassword)

    suspend fun setMarketingConsent(legalData: LocalesRepository.LegalData, accepted: Boolean): Result =
        step(userRepository.setMarketingConsent(accepted, legalData.privacyUrl), Requirement.MarketingConsent)

    /**
     * No requirement is met here, so VerifyEmail stays until removeRequirement. Only sends that
     * succeed are counted.
     */
    suspend fun sendVerificationEmail(): Result = step(userRepository.sendVerificationEmail(), null).also {
        if (it.status == Status.Success) verifyEmailAttempts++
    }

    private fun start(response: AXSResponse<Session, AXSSignInError>): Result {
        // A failed start keeps the requirements from before.
        response.data?.let { requirements = ArrayList(it.requirements) }
        result = toResult(response)
        return result
    }

    /** The result of a step of the flow; a successful one meets [requirement]. */
    private fun step(response: AXSResponse<*, AXSSignInError>, requirement: Requirement?): Result {
        // A failed step keeps its requirement, so the same step comes up again.
        if (response.error == null) requirement?.let { requirements.remove(it) }
        return toResult(response)
    }

    private fun toResult(response: AXSResponse<*, AXSSignInError>) =
        if (response.error == null) Result(Status.Success) else Result(Status.Error, response.error)

    /**
     * JvmName keeps the getter of status from clashing with getStatus() in Java.
     */
    class Result(@get:JvmName("statusValue") val status: Status, val error: AXSSignInError? = null) {
        fun getStatus(): Status = status
    }

    class RequirementResult(val requirementCompleted: Boolean, val result: Result)

    enum class Status { Success, Error }

    enum class Requirement { UpdatePassword, Migration, VerifyEmail, MarketingConsent }
}
