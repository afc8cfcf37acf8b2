package com.belrelia.sdk.core.api.user

import com.belrelia.sdk.core.api.AxsApiDelegate
import com.belrelia.sdk.core.api.token.AuthorizedApi
import com.belrelia.sdk.core.api.user.auth.AXSSignInError
import com.belrelia.sdk.core.api.user.auth.Session
import com.belrelia.sdk.core.api.user.tickets.TicketsRepository
import com.belrelia.sdk.core.models.AXSOrder
import com.belrelia.sdk.core.models.AXSSocialLoginOption
import com.belrelia.sdk.core.models.UserPreference
import com.belrelia.sdk.core.models.flashseats.User
import com.belrelia.sdk.core.networking.AXSRequest
import com.belrelia.sdk.core.networking.AXSRequest.Method
import com.belrelia.sdk.core.networking.AXSResponse
import com.belrelia.sdk.core.user.bank.UserBalance
import com.belrelia.sdk.core.user.bank.UserBankAccount
import com.belrelia.sdk.core.utils.covid.CovidManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The user's session (the user id and bearer token that requests carry), the cached account, and the
 * account calls of signing in and up.
 */
open class UserRepository(apiDelegate: AxsApiDelegate) : AuthorizedApi(apiDelegate) {
    /**
     * AXSSDK.accessToken and AXSSDK.userId are these very fields, so what requests carry changes
     * as soon as these are set.
     */
    var accessToken: String? = null
    var userId: String? = null
    private var profile: UserPreference? = null

    /** The e-mail of the last e-mail sign-in, offered by the next sign-in screen. */
    var lastUsedEmail: String? = null
        /**
         * Only a successful e-mail sign-in sets it, and logout leaves it as it is.
         */
        private set

    /** The e-mail and password of the last e-mail sign-in: what a biometric sign-in replays. */
    var biometricCredentials: Pair<String, String>? = null
        /**
         * Only a successful e-mail sign-in sets it, and logout leaves it as it is.
         */
        private set

    /** Set by [logout], until the sign-in screen has said so. */
    var justSignedOut = false

    /**
     * A user id without a token does not count as signed in.
     */
    val isSignedIn: Boolean get() = accessToken != null

    fun getProfile(): UserPreference? = profile

    /**
     * It uses the same delegate, so its requests carry this session.
     */
    val tickets: TicketsRepository by lazy { TicketsRepository(apiDelegate) }

    /** The health-rule agreements the user still has to give. */
    val covidManager: CovidManager by lazy { CovidManager() }

    /** Counts the agreement to the health rules of [order]'s event at once, and sends it to the backend. */
    fun scheduleCovidAgreementSave(order: AXSOrder, timestamp: Long) {
        // The agreement is counted locally first, so it is marked even while the upload is still
        // running or if it fails. The upload's answer is never read.
        covidManager.agreed(order)
        CoroutineScope(Dispatchers.IO).launch { tickets.saveCovidAgreement(order.id, null, timestamp).execute() }
    }

    /** Counts the agreement to the health rules of the member [user]'s events at once, and sends it to the backend. */
    fun scheduleCovidAgreementSave(user: User, timestamp: Long) {
        // The agreement is counted locally first, and the upload's answer is never read.
        covidManager.agreed(user)
        CoroutineScope(Dispatchers.IO).launch { tickets.saveCovidAgreement(null, user.memberId, timestamp).execute() }
    }

    /**
     * A failed sign-in leaves the previous e-mail and credentials as they were.
     */
    suspend fun signIn(email: String, password: String): AXSResponse<Session, AXSSignInError> =
        startSession(request(Method.POST, "auth/signin", body = mapOf("email" to email, "password" to password))).also {
            if (it.data != null) {
                lastUsedEmail = email
                biometricCredentials = email to password
            }
        }

    /**
     * Unlike signIn, this keeps no e-mail or credentials.
     */
    suspend fun signInWith(option: AXSSocialLoginOption, token: String, userId: String?, redirectUrl: String?) =
        startSession(request(Method.POST, "auth/signin/social",
            body = mapOf("provider" to option, "token" to token, "userId" to userId, "redirectUrl" to redirectUrl)))

    suspend fun signUp(firstName: String, lastName: String, email: String, password: String, marketingConsent: Boolean) =
        startSession(request(Method.POST, "auth/signup", body = mapOf("firstName" to firstName, "lastName" to lastName,
            "email" to email, "password" to password, "marketingConsent" to marketingConsent)))

    /** Asks the backend to send a password reset e-mail. */
    suspend fun resetPassword(email: String): AXSResponse<Unit, AXSSignInError> =
        request<Unit>(Method.POST, "auth/password/reset", body = mapOf("email" to email)).executeAsync()

    /** Reads the account again; null when that fails. */
    suspend fun reloadAccount(): UserPreference? =
        request<UserPreference>(Method.GET, "users/%s", userId).executeAsync().data?.also { profile = it }

    suspend fun updatePassword(password: String): AXSResponse<Unit, AXSSignInError> =
        request<Unit>(Method.PUT, "users/%s/password", userId, body = mapOf("password" to password)).executeAsync()

    /** Records the user's answer to marketing e-mails, under the privacy policy at [privacyUrl]. */
    suspend fun setMarketingConsent(accepted: Boolean, privacyUrl: String): AXSResponse<UserPreference, AXSSignInError> =
        request<UserPreference>(Method.PUT, "users/%s/consent", userId,
            body = mapOf("marketingConsent" to accepted, "privacyUrl" to privacyUrl)).executeAsync().also { it.data?.let { p -> profile = p } }

    /** Asks the backend to e-mail the user a link that verifies the address. */
    suspend fun sendVerificationEmail(): AXSResponse<Unit, AXSSignInError> =
        request<Unit>(Method.POST, "users/%s/verification-email", userId).executeAsync()

    /**
     * Only the session and the profile are cleared. lastUsedEmail, biometricCredentials, tickets
     * and covidManager stay as they are.
     */
    fun logout() {
        accessToken = null
        userId = null
        profile = null
        justSignedOut = true
    }

    /**
     * Token, user id and profile all come from one answer. A failed answer leaves the previous
     * session untouched.
     */
    private suspend fun startSession(request: AXSRequest<Session, AXSSignInError>) = request.executeAsync().also { response ->
        response.data?.let {
            accessToken = it.accessToken
            userId = it.user.id
            profile = it.user
        }
    }

    /**
     * Errors are read as AXSSignInError, which AuthFlow passes on. The %s arguments, userId among
     * them, are read when the request is built, so with no session the path holds "null".
     */
    private inline fun <reified T> request(method: Method, endpoint: String, vararg args: Any?, body: Any? = null) =
        authorizedRequest<T, AXSSignInError>(method, endpoint, *args, body = body, error = { s, i -> AXSSignInError().apply { parse(s, i) } })

    // The account screens' calls: the password, the zip code, the Facebook link, and the sales balances of
    // the mobile ID members with their bank accounts.

    /** Set when the password has been changed or created, until My Account has said so. */
    var passwordUpdated = false

    /**
     * This is the same endpoint as updatePassword, but with the account error type.
     * passwordUpdated is set from the response reader, only once an answer is read, not when the
     * request is built.
     */
    fun changePassword(newPassword: String): AXSRequest<Unit, AXSChangePasswordError> =
        accountCall<Unit>(Method.PUT, "users/%s/password", userId, body = mapOf("password" to newPassword)) { passwordUpdated = true }

    /** Gives an account that signs in only through an outside service a password. */
    fun setPassword(password: String): AXSRequest<Unit, AXSChangePasswordError> = changePassword(password)

    /**
     * A successful answer replaces the cached profile.
     */
    suspend fun saveZipCode(zipCode: String) =
        accountCall<UserPreference>(Method.PUT, "users/%s/profile", userId, body = mapOf("zipCode" to zipCode)) { profile = it }.executeAsync()

    /** Links the Facebook user [facebookUserId] to the account. */
    suspend fun connectFacebook(facebookUserId: String) =
        accountCall<UserPreference>(Method.PUT, "users/%s/facebook", userId, body = mapOf("userId" to facebookUserId)) { profile = it }.executeAsync()

    /**
     * A successful answer replaces the cached profile.
     */
    suspend fun disconnectFacebook() = accountCall<UserPreference>(Method.DELETE, "users/%s/facebook", userId) { profile = it }.executeAsync()

    /**
     * Member calls are addressed by the member's memberId, not by the session's userId.
     */
    suspend fun getBalance(member: User) = accountCall<UserBalance>(Method.GET, "flash-users/%s/balance", member.memberId).executeAsync()

    /** Adds the bank account of [details] (its type, state, names, routing and account numbers, address). */
    suspend fun addBankAccount(member: User, details: Map<String, Any?>) =
        accountCall<UserBankAccount>(Method.POST, "flash-users/%s/bank-accounts", member.memberId, body = details).executeAsync()

    /**
     * The bank account is named by its settlementMethodId.
     */
    suspend fun deleteBankAccount(member: User, account: UserBankAccount) =
        accountCall<Unit>(Method.DELETE, "flash-users/%s/bank-accounts/%s", member.memberId, account.settlementMethodId).executeAsync()

    /** Pays [amount] of the member's balance out to [account]; the balance left. */
    suspend fun transferBalance(member: User, account: UserBankAccount, amount: Double) =
        accountCall<UserBalance>(Method.POST, "flash-users/%s/balance/transfers", member.memberId,
            body = mapOf("settlementMethodId" to account.settlementMethodId, "amount" to amount)).executeAsync()

    /**
     * This works like request, but errors are read as AXSChangePasswordError and onRead gets the
     * answer as read.
     */
    private inline fun <reified T> accountCall(method: Method, endpoint: String, vararg args: Any?, body: Any? = null, crossinline onRead: (T) -> Unit = {}) =
        authorizedRequest<T, AXSChangePasswordError>(method, endpoint, *args, body = body,
            error = { s, i -> AXSChangePasswordError().apply { parse(s, i) } }, onRead = { onRead(it) })
}
