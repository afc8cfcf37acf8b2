package com.belrelia.sdk.core.api.user.tickets

import com.belrelia.sdk.core.api.ApiType
import com.belrelia.sdk.core.api.AxsApiDelegate
import com.belrelia.sdk.core.api.token.AuthorizedApi
import com.belrelia.sdk.core.api.user.AXSRecentContact
import com.belrelia.sdk.core.models.AXSCountry
import com.belrelia.sdk.core.models.AXSCreditCard
import com.belrelia.sdk.core.models.AXSOfferListing
import com.belrelia.sdk.core.models.AXSOrder
import com.belrelia.sdk.core.models.AXSTransferRecipient
import com.belrelia.sdk.core.models.OrderHistory
import com.belrelia.sdk.core.networking.AXSApiError
import com.belrelia.sdk.core.networking.AXSRequest
import com.belrelia.sdk.core.networking.AXSRequest.Method
import com.belrelia.sdk.core.networking.AXSResponse

/**
 * The signed-in user's orders and what can be done with their tickets.
 */
class TicketsRepository(apiDelegate: AxsApiDelegate) : AuthorizedApi(apiDelegate) {
    /**
     * The path takes the session's userId as it is when the request is built. A null id becomes
     * "null".
     */
    suspend fun getOrderHistory(): AXSResponse<OrderHistory, AXSApiError> =
        request<OrderHistory>(Method.GET, "users/%s/orders", apiDelegate.userId).executeAsync()

    /**
     * The request is returned unsent, and the caller runs it.
     */
    fun requestDonation(order: AXSOrder, charityId: String): AXSRequest<Unit, AXSApiError> =
        request(Method.POST, "orders/%s/donations", order.id, body = mapOf("charityId" to charityId))

    /** The page that lists the charities a refund can go to. */
    val donationsUrl: String get() = buildUrl(ApiType.Web, "donations")

    /** Asks for the order's money back; the answer is the order as it is then. */
    fun requestRefund(order: AXSOrder): AXSRequest<AXSOrder, AXSApiError> = request(Method.POST, "orders/%s/refund", order.id)

    /** Takes back the tickets sent or shared by [transferActionId]. */
    fun revokeTransfer(transferActionId: String): AXSRequest<Unit, AXSApiError> =
        request(Method.DELETE, "transfers/%s", transferActionId)

    /** Records that the user agreed, at [timestamp], to the health rules of an order's event or of a member's events. */
    fun saveCovidAgreement(orderId: String?, memberId: Long?, timestamp: Long): AXSRequest<Unit, AXSApiError> =
        request(Method.POST, "users/%s/covid-agreements", apiDelegate.userId,
            body = mapOf("orderId" to orderId, "memberId" to memberId, "timestamp" to timestamp))

    /** Makes digital tickets of those of [ticketIds] that are not yet; the answer gives the ids of all of them then. */
    fun convertTickets(order: AXSOrder, ticketIds: List<String>): AXSRequest<Conversion, AXSApiError> =
        request(Method.POST, "orders/%s/conversion", order.id, body = mapOf("ticketIds" to ticketIds))

    /** The outcome of a conversion: its [status] (Converted, or Delayed while it goes on) and the tickets' ids. */
    class Conversion(val status: String?, val convertedTicketsIds: List<String>?)

    /**
     * Puts [ticketIds] of [order] on sale, the fees paid with the card [cardId] where the region takes cards;
     * a [preview] only works the amounts out.
     */
    fun listTickets(
        order: AXSOrder, ticketIds: List<String>, pricePerTicket: Float, expirationType: AXSOfferListing.ExpirationFormat,
        splitType: AXSOfferListing.SplitFormat, message: String?, cardId: String?, preview: Boolean
    ): AXSRequest<AXSOfferListing, AXSApiError> = request(Method.POST, "orders/%s/listings", order.id, body = mapOf(
        "ticketIds" to ticketIds, "pricePerTicket" to pricePerTicket, "expirationType" to expirationType, "splitType" to splitType,
        "message" to message, "cardId" to cardId, "preview" to preview))

    fun getListing(listingId: String): AXSRequest<AXSOfferListing, AXSApiError> = request(Method.GET, "listings/%s", listingId)

    /** Takes the listing off sale; its tickets are the user's to use again. */
    fun retractListing(listingId: String): AXSRequest<Unit, AXSApiError> = request(Method.DELETE, "listings/%s", listingId)

    /** Sends [ticketIds] of [order] to [recipient]: [share]d e-tickets stay the user's, transferred ones go. */
    fun transferTickets(order: AXSOrder, ticketIds: List<String>, recipient: AXSTransferRecipient, share: Boolean): AXSRequest<Unit, AXSApiError> =
        request(Method.POST, "orders/%s/transfers", order.id,
            body = mapOf("ticketIds" to ticketIds, "kind" to if (share) "share" else "transfer", "recipient" to recipient))

    /** Whom the user has sent tickets to, the latest first. */
    fun getRecentContacts(): AXSRequest<Array<AXSRecentContact>, AXSApiError> = request(Method.GET, "users/%s/recent-contacts", apiDelegate.userId)

    /**
     * These return the request, unlike getOrderHistory, which runs its request itself.
     */
    fun getCards(): AXSRequest<Array<AXSCreditCard>, AXSApiError> = request(Method.GET, "users/%s/cards", apiDelegate.userId)

    /** Adds a card from its [details] (number, name, security code, expiry and address); the answer is the card kept. */
    fun addCard(details: Map<String, Any?>): AXSRequest<AXSCreditCard, AXSApiError> = request(Method.POST, "users/%s/cards", apiDelegate.userId, body = details)

    /** The countries a card's address can be in. */
    fun getCountries(): AXSRequest<Array<AXSCountry>, AXSApiError> = request(Method.GET, "countries")

    /**
     * Errors go to the default reader. With this Gson, map entries whose value is null are left
     * out of the body, so saveCovidAgreement sends only the one id it has.
     */
    private inline fun <reified T> request(method: Method, endpoint: String, vararg args: Any?, body: Any? = null) =
        authorizedRequest<T, AXSApiError>(method, endpoint, *args, body = body, error = AXSRequest.defaultErrorReader)
}
