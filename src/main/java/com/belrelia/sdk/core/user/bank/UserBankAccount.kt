package com.belrelia.sdk.core.user.bank

/**
 * A bank account that a mobile ID member's sales balance is paid out to: its kind and the last digits
 * of its number, as the backend shows them.
 */
data class UserBankAccount(val settlementMethodId: Long, val type: Type, val lastDigits: String) {
    /**
     * The two kinds of bank account a payout can go to.
     */
    enum class Type { Checking, Savings }
}

/** A member's sales balance and the bank accounts it can be paid out to. */
data class UserBalance(val balance: Double, val bankAccounts: List<UserBankAccount>)
