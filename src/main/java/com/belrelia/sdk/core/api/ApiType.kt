package com.belrelia.sdk.core.api

/**
 * The backends the SDK talks to; each has its own base URL.
 */
enum class ApiType { Web, Identity, Notification }
