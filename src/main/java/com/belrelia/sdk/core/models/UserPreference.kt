package com.belrelia.sdk.core.models

/**
 * The signed-in user's account as the backend keeps it.
 */
data class UserPreference(
    val id: String,
    val firstName: String?,
    val lastName: String?,
    val email: String?,
    val isNative: Boolean,
    val emailVerified: Boolean,
    val marketingConsent: Boolean?
)
