package com.belrelia.sdk.core

import android.content.Context
import com.belrelia.sdk.core.api.ApiType
import com.belrelia.sdk.core.api.AxsApiDelegate
import com.belrelia.sdk.core.utils.DeviceUtils

/**
 * The SDK singleton: its settings (the base URL of each backend, app and client ids, the identity token)
 * and the session, as the API classes read them.
 */
object AXSSDK : AxsApiDelegate {
    private val baseUrls = HashMap<ApiType, String>()

    override var identityToken: String? = null
    override var appId: String? = null
    override var shortClientId: Int = 0
    override var userId: String? = null
    override var accessToken: String? = null

    /**
     * Sets the SDK up for the app: [baseUrl] serves every [ApiType] unless [setBaseUrl] says otherwise.
     */
    fun init(context: Context, baseUrl: String) {
        DeviceUtils.init(context)
        appId = context.packageName
        ApiType.values().forEach { setBaseUrl(it, baseUrl) }
    }

    fun setBaseUrl(type: ApiType, url: String) {
        baseUrls[type] = url
    }

    override fun baseUrl(type: ApiType): String =
        baseUrls[type] ?: throw IllegalStateException("No base URL for $type: call AXSSDK.init first")
}
