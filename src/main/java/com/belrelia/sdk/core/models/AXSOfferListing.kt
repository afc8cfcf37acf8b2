package com.belrelia.sdk.core.models

/** Tickets of an order put up for sale together. */
data class AXSOfferListing(val id: String, val ticketIds: List<String>, val pricePerTicket: Double)
