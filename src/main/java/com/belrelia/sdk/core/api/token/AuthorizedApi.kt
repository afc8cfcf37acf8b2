package com.belrelia.sdk.core.api.token

import com.belrelia.sdk.core.api.AxsApiDelegate
import com.belrelia.sdk.core.api.BaseApi
import com.belrelia.sdk.core.networking.AXSRequest

/**
 * A request builder whose requests may act for the signed-in user.
 */
abstract class AuthorizedApi(apiDelegate: AxsApiDelegate) : BaseApi<AxsApiDelegate>(apiDelegate) {
    /**
     * Adds the session's bearer token; without a session the request goes out as it is.
     */
    protected fun <T, E> addAuthorization(request: AXSRequest<T, E>): AXSRequest<T, E> {
        apiDelegate.accessToken?.let { request.addHeader("Authorization", "Bearer $it") }
        return request
    }
}
