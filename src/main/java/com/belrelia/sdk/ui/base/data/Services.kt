package com.belrelia.sdk.ui.base.data

/**
 * The SDK's shared helpers for the screens (formatters and the like, as extensions in `ui.data`).
 */
object Services
