package com.belrelia.sdk.core.utils.covid

import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.managers.locale.LocalesRepository.LegalData
import com.belrelia.sdk.core.models.AXSOrder
import com.belrelia.sdk.core.models.flashseats.User
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Whether the user still has to agree to the health rules of an order's event or of a member's events,
 * and where those rules are. Agreements made since the orders were read are kept here.
 */
open class CovidManager {
    private val agreedOrders = HashSet<String>()
    /**
     * Keyed by member ID; members without an ID share the null key.
     */
    private val agreedMembers = HashSet<Long?>()

    /**
     * Asked until either the backend's order data or this manager records agreement.
     */
    fun shouldShowCovidAgreement(order: AXSOrder): Boolean = !order.covidAgreed && order.id !in agreedOrders

    fun shouldShowCovidAgreement(user: User): Boolean = !user.covidAgreed && user.memberId !in agreedMembers

    /**
     * Kept only in this manager; the order itself is left unchanged.
     */
    internal fun agreed(order: AXSOrder) = agreedOrders.add(order.id)

    internal fun agreed(user: User) = agreedMembers.add(user.memberId)

    fun loadTermsUrl(callback: (String?) -> Unit) = load(callback) { it.covidTermsUrl }

    fun loadPurchaseAgreementUrl(callback: (String?) -> Unit) = load(callback) { it.covidPurchaseAgreementUrl }

    /** Hands [callback], on the main thread, the URL [pick] takes from the region's pages; null when they cannot be read. */
    private fun load(callback: (String?) -> Unit, pick: (LegalData) -> String?) {
        // A new main-thread scope on each call, tied to no screen, so the callback runs even after
        // the screen that asked is gone.
        MainScope().launch { callback(AXSSDK.locales.fetchSupportedLocales()?.let(pick)) }
    }
}
