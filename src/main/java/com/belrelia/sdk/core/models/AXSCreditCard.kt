package com.belrelia.sdk.core.models

/** A payment card of the user, kept by the backend: its [type], the last digits of its number and its expiry. */
data class AXSCreditCard(val id: String, val type: Type, val lastDigits: String, val expirationMonth: Int, val expirationYear: Int) {
    /**
     * The card's brand, with Unknown for the remaining case.
     */
    enum class Type { Visa, MasterCard, Amex, Discover, Unknown }
}
