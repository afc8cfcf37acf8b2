package com.belrelia.sdk.core.api.user.auth

import com.belrelia.sdk.core.networking.AXSApiError

/**
 * The error of a sign-in, sign-up or account step.
 */
class AXSSignInError : AXSApiError() {
    /** A wrong e-mail or password, or an e-mail that already has an account. */
    val invalidCredentials: Boolean get() = code == 401 || code == 409

    /** The request was stopped by the backend's bot protection. */
    val distilBlocked: Boolean get() = code == 403 && errorCode == "distil_blocked"
}
