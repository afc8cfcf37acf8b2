package com.belrelia.sdk.core.api.token

import com.belrelia.sdk.core.networking.AXSApiError

/**
 * The error of a request that acts for the signed-in user.
 */
class AXSAuthorizationApiError : AXSApiError()
