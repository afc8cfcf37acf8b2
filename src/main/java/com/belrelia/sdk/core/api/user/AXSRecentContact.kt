package com.belrelia.sdk.core.api.user

/** Someone the user has sent tickets to. */
data class AXSRecentContact(val firstName: String?, val lastName: String?, val emailAddress: String?)
