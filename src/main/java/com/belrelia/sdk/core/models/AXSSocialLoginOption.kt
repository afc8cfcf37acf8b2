package com.belrelia.sdk.core.models

/**
 * The outside services a user may sign in with.
 */
enum class AXSSocialLoginOption { FACEBOOK, BLIZZARD, APPLE }
