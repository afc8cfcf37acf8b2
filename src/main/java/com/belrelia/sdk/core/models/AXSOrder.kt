package com.belrelia.sdk.core.models

import com.belrelia.sdk.core.managers.locale.LocalesRepository

/**
 * An order of the user: its tickets for one event, mobile ID ones ([System.Flash], with the member and
 * mobile ID they belong to) or e-tickets ([System.Veritix]), its listings, its refund offer, the text on
 * the back of its tickets, whether the user has agreed to the event's health rules, its number and date, its
 * currency, and the prices its tickets may be sold on at.
 */
data class AXSOrder(
    val id: String,
    val system: System,
    val event: AXSEvent,
    val region: LocalesRepository.RegionData,
    val refund: Refund?,
    val memberId: Long?,
    val mobileId: Long?,
    val tickets: List<AXSTicket>,
    val listings: List<AXSOfferListing> = emptyList(),
    val ticketBack: String? = null,
    val covidAgreed: Boolean = false,
    val orderNumber: String? = null,
    val orderDate: AXSTime? = null,
    val currencyCode: String? = null,
    val minResalePrice: Double? = null,
    val maxResalePrice: Double? = null
) {
    /**
     * Flash tickets belong to a mobile ID member; Veritix ones carry a barcode of their own.
     */
    enum class System { Flash, Veritix }

    /**
     * [deadline] is null where no last day for the refund is known.
     */
    data class Refund(val status: Status, val deadline: AXSTime?) {
        /**
         * Where the offer stands: still open, asked for, paid back, or given to a charity.
         */
        enum class Status { Available, Requested, Refunded, Donated }
    }
}
