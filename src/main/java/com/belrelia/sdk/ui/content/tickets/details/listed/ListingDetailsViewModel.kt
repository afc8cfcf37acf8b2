package com.belrelia.sdk.ui.content.tickets.details.listed

import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.models.AXSCreditCard
import com.belrelia.sdk.core.models.AXSOfferListing
import com.belrelia.sdk.core.models.AXSOrder
import com.belrelia.sdk.core.models.AXSTicket
import com.belrelia.sdk.core.models.AXSTime
import com.belrelia.sdk.core.networking.AXSApiError
import com.belrelia.sdk.core.networking.AXSRequest
import com.belrelia.sdk.ui.base.template.BaseViewModel
import com.belrelia.sdk.ui.base.utils.LoadableLiveData
import com.belrelia.sdk.ui.content.tickets.Tickets
import com.belrelia.sdk.ui.content.tickets.sell.Sell

/**
 * The listing details screen's data: the [tickets] of a listing of an order and the ones chosen, the amounts
 * of the listing (of the one to be made, in a preview), and the listing's making or retracting.
 */
class ListingDetailsViewModel(
    val mode: Mode,
    tickets: Collection<AXSTicket>,
    val selectedTicketsIds: List<String>,
    val onNotificationAction: ((Tickets.Notification) -> Unit)?
) : BaseViewModel() {
    /**
     * The passed collection is copied to a list, so the ticket order stays fixed.
     */
    val tickets: List<AXSTicket> = tickets.toList()

    sealed class Mode {
        abstract val order: AXSOrder

        /** A listing that exists. */
        class Review(override val order: AXSOrder, val listing: AXSOfferListing) : Mode()

        /** A listing to be made with [options], its fees paid with the card [cardId] ([card]) where the region takes cards. */
        class Preview(val options: Sell.Options, val cardId: String?, val card: AXSCreditCard? = null) : Mode() {
            /**
             * A preview has no listing yet, so its order is the one in the sell options.
             */
            override val order: AXSOrder get() = options.order
        }
    }

    /** When the listing was made (and ends), its price, and what the seller gets once the fees and taxes are taken. */
    class ListingInfo(
        val created: AXSTime, val expires: AXSTime, val pricePerTicket: Double, val purchasePrice: Double, val connectionFee: Double,
        val taxOnFee: Double, val admissionTax: Double, val totalPrice: Double, val notes: String?
    )

    sealed class OperationResult {
        object Success : OperationResult()
        class Error(val message: String?) : OperationResult()
    }

    val region get() = mode.order.region
    val data = LoadableLiveData<ListingInfo>(null)
    val operationProgress = LoadableLiveData<OperationResult>(null)

    init {
        // Data loads as soon as the model is made; in a preview, the backend is asked for the
        // amounts with preview true.
        reloadListingInfo()
    }

    fun reloadListingInfo() = data.load(scope) {
        // A response without data leaves data null.
        when (val mode = mode) {
            is Mode.Review -> AXSSDK.user.tickets.getListing(mode.listing.id)
            is Mode.Preview -> list(mode, preview = true)
        }.executeAsync().data?.run { ListingInfo(created, expires, pricePerTicket, purchasePrice, connectionFee, taxOnFee, admissionTax, totalPrice, notes) }
    }

    /**
     * This is valid only in Preview mode; a Review model throws ClassCastException here.
     */
    fun listTicketsForSale() = operate { list(mode as Mode.Preview, preview = false) }

    /**
     * This is valid only in Review mode.
     */
    fun retract() = operate { AXSSDK.user.tickets.retractListing((mode as Mode.Review).listing.id) }

    private fun list(mode: Mode.Preview, preview: Boolean) = mode.options.run {
        // These are the same arguments the preview is loaded with; only the preview flag differs.
        AXSSDK.user.tickets.listTickets(order, selectedTicketsIds, pricePerTicket, expirationType, splitType, message, mode.cardId, preview)
    }

    private fun operate(request: () -> AXSRequest<*, AXSApiError>) = operationProgress.load(scope) {
        val error = request().executeAsync().error
        // Any error becomes Error with its message, which may be null.
        if (error == null) OperationResult.Success else OperationResult.Error(error.message)
    }
}
