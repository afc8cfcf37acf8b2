package com.belrelia.sdk.core.models.flashseats

/**
 * A mobile ID member linked to the account: its current [barcode] (the backend gives a fresh one each
 * time), its picture, whether it can be paid out to a bank account, and whether it has agreed to the
 * events' health rules.
 */
data class User(
    val memberId: Long?,
    val regionId: String?,
    val email: String?,
    val firstName: String?,
    val lastName: String?,
    val mobileId: Long?,
    val barcode: String?,
    val image: String?,
    val hasBankAccount: Boolean,
    val covidAgreed: Boolean
)
