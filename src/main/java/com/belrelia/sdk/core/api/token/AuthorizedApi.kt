package com.belrelia.sdk.core.api.token

import com.belrelia.sdk.core.api.ApiType
import com.belrelia.sdk.core.api.AxsApiDelegate
import com.belrelia.sdk.core.api.BaseApi
import com.belrelia.sdk.core.networking.AXSRequest
import com.belrelia.sdk.core.networking.AXSRequest.Method
import java.io.InputStreamReader

/**
 * A request builder whose requests may act for the signed-in user.
 */
abstract class AuthorizedApi(apiDelegate: AxsApiDelegate) : BaseApi<AxsApiDelegate>(apiDelegate) {
    /**
     * Adds the session's bearer token; without a session the request goes out as it is.
     */
    protected fun <T, E> addAuthorization(request: AXSRequest<T, E>): AXSRequest<T, E> {
        // The token is read when the request is built. A request built before sign-in and run
        // after it carries no token.
        apiDelegate.accessToken?.let { request.addHeader("Authorization", "Bearer $it") }
        return request
    }

    /**
     * A Web request for the signed-in user: its answer is read as [T] (nothing for Unit) and handed to [onRead],
     * a refusal is read by [error].
     */
    protected inline fun <reified T, E> authorizedRequest(method: Method, endpoint: String, vararg args: Any?, body: Any?,
                                                          noinline error: (String, Int) -> E, crossinline onRead: (T) -> Unit = {}) =
        addAuthorization(addRequiredParameters(AXSRequest(
            url = buildUrl(ApiType.Web, endpoint, *args),
            method = method,
            body = body?.let { toJson(it) },
            responseReader = { (if (T::class == Unit::class) Unit as T else gson.fromJson(InputStreamReader(it), T::class.java)).also(onRead) },
            error = error
        )))
}
