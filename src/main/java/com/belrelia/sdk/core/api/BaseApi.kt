package com.belrelia.sdk.core.api

import com.belrelia.sdk.core.http.serializers.DateDeserializer
import com.belrelia.sdk.core.networking.AXSRequest
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.net.URLEncoder
import java.util.Date

/**
 * Base of the request builders: URLs for an [ApiType], the parameters every request carries, and JSON.
 */
abstract class BaseApi<D : AxsApiDelegate>(val apiDelegate: D) {
    protected val QUERY_ACCESS_TOKEN: String = "access_token"

    /**
     * Gson is built on first use, so a subclass's configureGson runs only once that subclass is
     * fully set up.
     */
    protected val gson: Gson by lazy { configureGson(GsonBuilder()).create() }

    protected open fun configureGson(builder: GsonBuilder): GsonBuilder =
        builder.registerTypeAdapter(Date::class.java, DateDeserializer())

    /**
     * The base URL of [apiType] followed by [endpoint] with its `%s` filled by the path-encoded [args].
     */
    protected fun buildUrl(apiType: ApiType, endpoint: String, vararg args: Any?): String {
        // Arguments go in the path, so a space becomes %20 and not +: "a b/c" gives "a%20b%2Fc". A
        // null argument becomes the text "null".
        val encoded = args.map { URLEncoder.encode(it.toString(), "UTF-8").replace("+", "%20") }.toTypedArray()
        // Trailing slashes of the base are dropped so that exactly one slash joins it to the
        // endpoint.
        return apiDelegate.baseUrl(apiType).trimEnd('/') + "/" + String.format(endpoint, *encoded)
    }

    protected fun <T, E> addRequiredParameters(request: AXSRequest<T, E>): AXSRequest<T, E> {
        apiDelegate.appId?.let { request.addHeader("X-App-Id", it) }
        return request
    }

    protected fun toJson(obj: Any): String = gson.toJson(obj)
}
