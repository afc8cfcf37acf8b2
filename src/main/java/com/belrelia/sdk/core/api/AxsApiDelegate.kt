package com.belrelia.sdk.core.api

/**
 * What the API classes read from the SDK: its settings and the current session.
 */
interface AxsApiDelegate {
    /**
     * When appId or accessToken is null, its header is left off the request.
     */
    val identityToken: String?
    val appId: String?
    val shortClientId: Int
    val userId: String?
    val accessToken: String?

    fun baseUrl(type: ApiType): String
}
