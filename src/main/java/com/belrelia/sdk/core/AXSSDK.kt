package com.belrelia.sdk.core

import android.content.Context
import com.belrelia.sdk.core.api.ApiType
import com.belrelia.sdk.core.api.AxsApiDelegate
import com.belrelia.sdk.core.api.user.UserRepository
import com.belrelia.sdk.core.managers.locale.LocalesRepository
import com.belrelia.sdk.core.utils.DeviceUtils

/**
 * The SDK singleton: its settings (the base URL of each backend, app and client ids, the identity token)
 * and the session, as the API classes read them, and the repositories the screens use.
 */
object AXSSDK : AxsApiDelegate {
    /**
     * One URL per backend. init fills all of them, and setBaseUrl can then change one.
     */
    private val baseUrls = HashMap<ApiType, String>()
    /**
     * Only the application context is kept here, never the Context passed to init.
     */
    private var app: Context? = null
    private var userRepository: UserRepository? = null
    private var localesRepository: LocalesRepository? = null

    override var identityToken: String? = null
    override var appId: String? = null
    override var shortClientId: Int = 0

    /** The session's user id and bearer token: [user] keeps them. */
    override var userId: String?
        get() = getUser().userId
        set(value) { getUser().userId = value }
    /**
     * Both userId and accessToken read and write the fields of the repository, so before init they
     * throw just as getUser does.
     */
    override var accessToken: String?
        get() = getUser().accessToken
        set(value) { getUser().accessToken = value }

    /**
     * Java sees userRepository() instead of a getter that would clash with getUser().
     */
    @get:JvmName("userRepository")
    val user: UserRepository get() = getUser()

    /**
     * Java sees localesRepository() instead of a getter that would clash with getLocales().
     */
    @get:JvmName("localesRepository")
    val locales: LocalesRepository get() = getLocales()

    fun getUser(): UserRepository = userRepository ?: throw IllegalStateException("Call AXSSDK.init first")

    fun getLocales(): LocalesRepository = localesRepository ?: throw IllegalStateException("Call AXSSDK.init first")

    fun getVersion(): String = "4.15.4"

    /**
     * Sets the SDK up for the app: [baseUrl] serves every [ApiType] unless [setBaseUrl] says otherwise.
     */
    fun init(context: Context, baseUrl: String) {
        DeviceUtils.init(context)
        appId = context.packageName
        // Each init resets every base URL, so a setBaseUrl made before init is lost and has to
        // come after it.
        ApiType.values().forEach { setBaseUrl(it, baseUrl) }
        // The session lives as long as the app: setting up the same app again keeps it.
        if (context.applicationContext !== app) {
            app = context.applicationContext
            userRepository = UserRepository(this)
            localesRepository = LocalesRepository(this)
        }
    }

    fun setBaseUrl(type: ApiType, url: String) {
        baseUrls[type] = url
    }

    override fun baseUrl(type: ApiType): String =
        baseUrls[type] ?: throw IllegalStateException("No base URL for $type: call AXSSDK.init first")

    /** The app the SDK is set up in. */
    val context: Context get() = app ?: throw IllegalStateException("Call AXSSDK.init first")
}
