package com.belrelia.sdk.ui.content.auth.base

/**
 * The rules a new password follows; [Match] is that it was typed the same twice.
 */
enum class PasswordRequirement {
    Uppercase, Lowercase, Number, Length, Match;

    fun validate(password: String, repeat: String): Boolean = when (this) {
        Uppercase -> password.any { it.isUpperCase() }
        Lowercase -> password.any { it.isLowerCase() }
        Number -> password.any { it.isDigit() }
        Length -> password.length >= 8
        // An empty password never matches, so two empty fields fail this rule.
        Match -> password.isNotEmpty() && password == repeat
    }
}
