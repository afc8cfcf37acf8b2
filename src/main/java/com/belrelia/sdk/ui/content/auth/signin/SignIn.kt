package com.belrelia.sdk.ui.content.auth.signin

import com.belrelia.sdk.core.models.AXSSocialLoginOption

/**
 * The sign-in screen's own types.
 */
object SignIn {
    /** A way to sign in that the "more ways" dialog offers when [isEnabled]. */
    class ProviderData(val option: AXSSocialLoginOption, val isEnabled: Boolean, val onClick: () -> Unit)

    /** What the sign-in screen tells the user. */
    enum class Notification { ResetPasswordSent, Error, JustSignedOut, BiometricNotSet }
}
