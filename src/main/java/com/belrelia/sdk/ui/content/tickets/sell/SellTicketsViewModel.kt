package com.belrelia.sdk.ui.content.tickets.sell

import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.models.AXSOfferListing
import com.belrelia.sdk.core.models.AXSOrder
import com.belrelia.sdk.core.models.AXSTicket
import com.belrelia.sdk.core.utils.sameBy
import com.belrelia.sdk.ui.base.template.BaseViewModel
import com.belrelia.sdk.ui.base.utils.AppLiveData
import com.belrelia.sdk.ui.base.utils.InputForm
import com.belrelia.sdk.ui.base.utils.LoadableLiveData
import com.belrelia.sdk.ui.content.tickets.Tickets
import com.belrelia.sdk.ui.content.tickets.stepValidity

/**
 * The screen to sell tickets of [order], in two steps: the tickets, then the price (within the order's
 * resale range: error 3 outside it), when the listing ends and how the tickets may be bought. E-tickets that
 * are not digital yet are converted first. [onNotificationAction] tells Your Tickets what happened.
 */
class SellTicketsViewModel(val order: AXSOrder, val onNotificationAction: ((Tickets.Notification) -> Unit)? = null) : BaseViewModel() {
    /**
     * Tickets is step one and Details is step two; each step enables only its own inputs.
     */
    enum class Mode(val ticketsEnabled: Boolean, val detailsEnabled: Boolean) { Tickets(true, false), Details(false, true) }

    sealed class ConversionStatus {
        object Failed : ConversionStatus()

        /** The conversion goes on at the backend: the order shows the new tickets later. */
        object Delayed : ConversionStatus()
        class Converted(val convertedTicketsIds: List<String>) : ConversionStatus()
    }

    val currentRegion get() = order.region
    /**
     * When sellTogether holds, validateData needs the chosen seat numbers to be consecutive once
     * sorted: 6, 4, 5 passes, but 4, 6 does not.
     */
    val availableTickets = order.tickets.filter { it.status == AXSTicket.Status.Available }

    /** Whether the seats are in one row, where the seats sold together sit side by side. */
    val sellTogether = availableTickets.sameBy { it.section to it.row } && availableTickets.all { it.seat?.toIntOrNull() != null }
    /**
     * This is null unless the order has both bounds, and then every non-null price passes.
     */
    val priceRange: Pair<Double, Double>? = order.minResalePrice?.let { min -> order.maxResalePrice?.let { min to it } }

    val mode = AppLiveData(Mode.Tickets)
    val selectedTickets = AppLiveData<Set<AXSTicket>>(emptySet())
    private val form = InputForm()
    val pricePerTicket = form.register<Number?>(null) { price ->
        when {
            price == null -> 1
            // The range is inclusive at both ends: with a range of 10 to 50, a price of 50 passes
            // and 50.01 gives 3.
            priceRange != null && price.toDouble() !in priceRange.first..priceRange.second -> 3
            else -> 0
        }
    }
    val expirationType = form.register<AXSOfferListing.ExpirationFormat?>(null) { if (it == null) 1 else 0 }
    val splitType = form.register<AXSOfferListing.SplitFormat?>(null) { if (it == null) 1 else 0 }
    val message = form.register("")
    val isValid = stepValidity(mode, Mode.Tickets, selectedTickets, form.ready)
    val conversionStatus = LoadableLiveData<ConversionStatus>(null)

    /** Whether tickets chosen are e-tickets not digital yet, which must be converted before they are listed. */
    val conversionRequired get() = order.system == AXSOrder.System.Veritix && selectedTickets.value.any { it.barcode == null }

    /** Goes to the next step; false at the last one. */
    fun nextMode(): Boolean = (mode.value == Mode.Tickets).also { if (it) mode.value = Mode.Details }

    /** Goes back a step; false at the first one. */
    fun prevMode(): Boolean = (mode.value == Mode.Details).also { if (it) mode.value = Mode.Tickets }

    fun isTicketSelected(ticket: AXSTicket) = ticket in selectedTickets.value

    fun changeTicketSelection(ticket: AXSTicket) {
        // A new set is assigned each time, so observers of selectedTickets see every change.
        selectedTickets.value = selectedTickets.value.let { if (ticket in it) it - ticket else it + ticket }
    }

    /** Whether the listing can go ahead: the price and terms are valid, and seats of one row are side by side. */
    fun validateData(): Boolean = listOf(pricePerTicket, expirationType, splitType).all { it.code() == 0 } &&
        (!sellTogether || selectedTickets.value.map { it.seat!!.toInt() }.sorted().zipWithNext().all { (a, b) -> b == a + 1 })

    /** Starts from a cleared status: the screen shows any status it holds, even while a retry runs. */
    fun convertTicketsToDigital() {
        clearConversionStatus()
        conversionStatus.load(scope) {
            // The ids of every chosen ticket are sent, including ones that already have a barcode.
            val conversion = AXSSDK.user.tickets.convertTickets(order, selectedTickets.value.map { it.id }).executeAsync().data
            // No data, or any status other than the two known ones, counts as failed. A Converted
            // result without ids gives an empty list.
            when (conversion?.status) {
                "Converted" -> ConversionStatus.Converted(conversion.convertedTicketsIds.orEmpty())
                "Delayed" -> ConversionStatus.Delayed
                else -> ConversionStatus.Failed
            }
        }
    }

    fun clearConversionStatus() = conversionStatus.clear()
}
