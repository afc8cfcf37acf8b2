package com.belrelia.sdk.core.models

/** A charity a refund can be donated to. */
data class AXSCharity(val id: String, val name: String?, val msg: String?, val url: String?)
