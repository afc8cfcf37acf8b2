package com.belrelia.sdk.core.api.user.auth

import com.belrelia.sdk.core.flows.AuthFlow
import com.belrelia.sdk.core.models.UserPreference

/**
 * What a sign-in or sign-up answers: the bearer token, the account, and what the account still has to do.
 */
class Session(val accessToken: String, val user: UserPreference, val requirements: List<AuthFlow.Requirement>)
