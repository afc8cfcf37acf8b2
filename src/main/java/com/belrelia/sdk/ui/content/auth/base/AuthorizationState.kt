package com.belrelia.sdk.ui.content.auth.base

/**
 * How the auth flow ended, as it is handed back to the screen that opened it.
 */
enum class AuthorizationState { Authorized, Cancelled }
