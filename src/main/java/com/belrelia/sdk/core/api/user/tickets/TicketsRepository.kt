package com.belrelia.sdk.core.api.user.tickets

import com.belrelia.sdk.core.api.ApiType
import com.belrelia.sdk.core.api.AxsApiDelegate
import com.belrelia.sdk.core.api.token.AuthorizedApi
import com.belrelia.sdk.core.models.AXSOrder
import com.belrelia.sdk.core.models.OrderHistory
import com.belrelia.sdk.core.networking.AXSApiError
import com.belrelia.sdk.core.networking.AXSRequest
import com.belrelia.sdk.core.networking.AXSRequest.Method
import com.belrelia.sdk.core.networking.AXSResponse
import java.io.InputStreamReader

/**
 * The signed-in user's orders and what can be done with their tickets.
 */
class TicketsRepository(apiDelegate: AxsApiDelegate) : AuthorizedApi(apiDelegate) {
    suspend fun getOrderHistory(): AXSResponse<OrderHistory, AXSApiError> =
        request<OrderHistory>(Method.GET, "users/%s/orders", apiDelegate.userId).executeAsync()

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

    private inline fun <reified T> request(method: Method, endpoint: String, vararg args: Any?, body: Any? = null) =
        addAuthorization(addRequiredParameters(AXSRequest(
            url = buildUrl(ApiType.Web, endpoint, *args),
            method = method,
            body = body?.let { toJson(it) },
            responseReader = { if (T::class == Unit::class) Unit as T else gson.fromJson(InputStreamReader(it), T::class.java) },
            error = AXSRequest.defaultErrorReader
        )))
}
