package com.belrelia.sdk.core.models

/** A country a card's address can be in; a country [hasSubDivisions] when the address names one of its [states]. */
data class AXSCountry(val code: String, val name: String, val hasSubDivisions: Boolean, val states: List<AXSState>)

/**
 * A subdivision of an [AXSCountry] that an address may name.
 */
data class AXSState(val code: String, val name: String)
