package com.belrelia.sdk.core.models

/**
 * The user and device an identity token stands for.
 */
data class AXSIdentity(val userId: String? = null, val email: String? = null, val deviceId: String? = null)
