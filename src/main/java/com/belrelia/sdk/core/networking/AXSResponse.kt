package com.belrelia.sdk.core.networking

/**
 * The outcome of an [AXSRequest]: [data] on success, else [error].
 */
class AXSResponse<T, E>(val data: T? = null, val error: E? = null)
