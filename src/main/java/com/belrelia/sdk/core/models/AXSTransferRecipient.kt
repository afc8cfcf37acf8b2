package com.belrelia.sdk.core.models

/**
 * Whom tickets were sent or shared to; [transferActionId] names the sending while it can be taken back.
 */
data class AXSTransferRecipient(
    val email: String?,
    val firstName: String?,
    val lastName: String?,
    val message: String? = null,
    val transferActionId: String? = null
)
