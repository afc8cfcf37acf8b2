package com.belrelia.sdk.core.api.user

import com.belrelia.sdk.core.networking.AXSApiError

/**
 * The error of a call of the account screens (its password, profile, Facebook link, balances), with the
 * backend's message.
 */
class AXSChangePasswordError : AXSApiError()
