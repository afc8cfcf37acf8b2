package com.belrelia.sdk.core.models

import com.belrelia.sdk.core.models.flashseats.User

/**
 * The signed-in user's account as the backend keeps it, with the mobile ID members linked to it, its zip
 * code, and whether a Facebook user is linked to it.
 */
data class UserPreference(
    val id: String,
    val firstName: String?,
    val lastName: String?,
    val email: String?,
    val isNative: Boolean,
    val emailVerified: Boolean,
    val marketingConsent: Boolean?,
    val linkedUsers: List<User>? = null,
    val zipCode: String? = null,
    val facebookConnected: Boolean = false
)
