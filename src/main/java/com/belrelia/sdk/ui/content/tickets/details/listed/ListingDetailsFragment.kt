/*
 * Shows a ticket resale listing as a preview before listing or as a review with a retract action,
 * chosen by the view model's mode. Section, row, seat range and event header are filled once in
 * onViewCreated. The price breakdown and status wait for the view model's data stream to finish
 * loading. A second stream, operationProgress, reports list or retract results: it opens success
 * or error dialogs and switches the action buttons. After a success, the order history on the
 * activity-scoped AppViewModel is reloaded and navigation leaves past order details.
 */
package com.belrelia.sdk.ui.content.tickets.details.listed

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import com.belrelia.sdk.core.managers.locale.LocalesRepository
import com.belrelia.sdk.core.models.AXSCreditCard
import com.belrelia.sdk.core.models.AXSOrder
import com.belrelia.sdk.core.utils.sameBy
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.data.Services
import com.belrelia.sdk.ui.base.data.models.AppViewModel
import com.belrelia.sdk.ui.base.template.BaseFragment
import com.belrelia.sdk.ui.base.utils.getNavController
import com.belrelia.sdk.ui.base.utils.getViewModel
import com.belrelia.sdk.ui.base.utils.observe
import com.belrelia.sdk.ui.base.utils.ext.makeGone
import com.belrelia.sdk.ui.base.utils.ext.makeVisible
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrGone
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrInvisible
import com.belrelia.sdk.ui.content.tickets.sell.cards.Cards
import com.belrelia.sdk.ui.data.DateFormatStyle
import com.belrelia.sdk.ui.data.dateFormatter
import com.belrelia.sdk.ui.data.localTimeZone
import com.belrelia.sdk.ui.data.timeFormatter
import com.belrelia.sdk.ui.template.AXSEventView

class ListingDetailsFragment : BaseFragment() {

    /**
     * Scoped to this fragment. appModel below is fetched with the host activity, so other screens
     * of that activity can share it; lifecycleActivity!! throws if read while detached, and lazy
     * delays that to first use.
     */
    private val model: ListingDetailsViewModel by lazy {
        getViewModel(this, ListingDetailsViewModel::class, null)
    }

    private val appModel: AppViewModel by lazy {
        getViewModel(lifecycleActivity!!, AppViewModel::class, null)
    }

    /**
     * Built once per fragment and reused for both the created and the expires timestamps in
     * initWithData.
     */
    private val eventDateFormat = Services.dateFormatter(DateFormatStyle.Medium, true)
    private val eventTimeFormat = Services.timeFormatter(DateFormatStyle.Short, true)

    /**
     * Runs at construction, before any view exists, so the layout and toolbar setup are in place
     * when the base fragment inflates its view.
     */
    init {
        configureFragment {
            setLayout(R.layout.axs_tickets_listing_details_fragment)
            setHomeIcon(R.drawable.axs_ic_toolbar_back)
            setToolbarVisible(true)
            setBotBarVisible(false)
        }
    }

    /**
     * Each data emission installs a new instance of this on the reload button; it only asks the
     * view model to fetch the listing again.
     */
    private class ReloadClickListener(private val fragment: ListingDetailsFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            fragment.model.reloadListingInfo()
        }
    }

    /**
     * OK in the error dialog only dismisses it, leaving the user on this screen to try again.
     */
    private class ErrorDialogClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
        }
    }

    private class RetractClickListener(private val fragment: ListingDetailsFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            fragment.model.retract()
        }
    }

    /**
     * For Veritix orders, back asks the nav controller to go up to the order details destination
     * with inclusive = true, so that screen is popped as well; other systems use the base
     * handling.
     */
    override fun onBackPressed(): Boolean {
        return if (model.mode.order.system == AXSOrder.System.Veritix) {
            getNavController(this).navigateUp(
                R.id.axs_order_details,
                inclusive = true
            )
        } else super.onBackPressed()
    }

    /**
     * The toolbar home icon takes exactly the same route as the back button.
     */
    override fun onHomePressed(): Boolean {
        return onBackPressed()
    }

    /**
     * A null card hides the whole card block and returns before any card field is read.
     */
    private fun initCreditCard(cardInfo: AXSCreditCard?) {
        if (cardInfo == null) {
            requireView().findViewById<ConstraintLayout>(R.id.axsListingDetailsCardInfo).makeGone()
            return
        }

        requireView().findViewById<ConstraintLayout>(R.id.axsListingDetailsCardInfo).makeVisible()

        // The year is cut to two digits, e.g. 2027 % 100 gives 27, so the format string receives
        // month and 27.
        requireView().findViewById<TextView>(R.id.axsListingDetailsCreditCardExpiration).text = getString(
            R.string.axs_credit_card_expiration_date_format,
            cardInfo.expirationMonth,
            cardInfo.expirationYear % 100
        )

        // The card type gives a title resource and an optional icon resource.
        val cardTypeData = Cards.getCardTypeData(cardInfo.type)

        val cardName = getString(cardTypeData.titleRes)
        requireView().findViewById<TextView>(R.id.axsListingDetailsCreditCardName).text = getString(
            R.string.axs_credit_card_title_format,
            cardName,
            cardInfo.lastDigits
        )

        cardTypeData.iconRes?.let { iconRes ->
            requireView().findViewById<ImageView>(R.id.axsListingDetailsCreditCardImg).setImageResource(iconRes)
        }

        // Without an icon the image view is hidden instead of showing an empty or stale image.
        requireView().findViewById<ImageView>(R.id.axsListingDetailsCreditCardImg).makeVisibleOrGone(cardTypeData.iconRes != null)

        // The change button only navigates up from this screen.
        requireView().findViewById<Button>(R.id.axsListingDetailsCreditCardChangeBtn).setOnClickListener {
            navigateUp()
        }
    }

    /**
     * Runs on every finished emission that carries data, so all fields are rewritten each time.
     * Amounts use the currency of the order's currency code.
     */
    private fun initWithData(info: ListingDetailsViewModel.ListingInfo) {
        val format = model.region.getCurrencyFormat(model.mode.order.currencyCode)

        // The status row is hidden when there is no created date, though its text is still set
        // below.
        requireView().findViewById<TextView>(R.id.axsListingDetailsStatus).makeVisibleOrGone(info.created.date != null)

        requireView().findViewById<TextView>(R.id.axsListingDetailsStatus).text = getString(
            R.string.axs_listing_details_created_date_format,
            info.created.format(eventDateFormat),
            info.created.format(eventTimeFormat),
            Services.localTimeZone
        )

        requireView().findViewById<TextView>(R.id.axsListingDetailsExpiration).text = getString(
            R.string.axs_listing_details_expiration_date_format,
            info.expires.format(eventDateFormat),
            info.expires.format(eventTimeFormat),
            Services.localTimeZone
        )

        requireView().findViewById<TextView>(R.id.axsListingDetailsMyPrice).text = format.format(info.pricePerTicket)
        requireView().findViewById<TextView>(R.id.axsListingDetailsQuantity).text = model.tickets.size.toString()
        requireView().findViewById<TextView>(R.id.axsListingDetailsSubtotal).text = format.format(info.purchasePrice)

        // NOTE: We show only the tax split out when region is not United Kingdom.
        requireView().findViewById<TextView>(R.id.axsListingDetailsTaxOnFeeLabel).makeVisibleOrGone(model.mode.order.region != LocalesRepository.RegionData.UK)
        // Deductions are shown as negatives by multiplying by -1f; a connection fee of 3.5 is
        // formatted as -3.5. The connection fee itself is shown in every region.
        requireView().findViewById<TextView>(R.id.axsListingDetailsConnectionFee).text = format.format(-1f * info.connectionFee)

        // NOTE: We show only the tax split out when region is not United Kingdom.
        requireView().findViewById<TextView>(R.id.axsListingDetailsTaxOnFee).makeVisibleOrGone(model.mode.order.region != LocalesRepository.RegionData.UK)
        requireView().findViewById<TextView>(R.id.axsListingDetailsTaxOnFee).text = format.format(-1f * info.taxOnFee)

        // The admission tax label and value follow the same non-UK rule as the tax on fee.
        requireView().findViewById<TextView>(R.id.axsListingDetailsAdmissionTaxLabel).makeVisibleOrGone(model.mode.order.region != LocalesRepository.RegionData.UK)
        requireView().findViewById<TextView>(R.id.axsListingDetailsAdmissionTax).makeVisibleOrGone(model.mode.order.region != LocalesRepository.RegionData.UK)
        requireView().findViewById<TextView>(R.id.axsListingDetailsAdmissionTax).text = format.format(-1f * info.admissionTax)

        requireView().findViewById<TextView>(R.id.axsListingDetailsTotalPrice).text = format.format(info.totalPrice)
        requireView().findViewById<TextView>(R.id.axsListingDetailsNotes).text = info.notes

        // The transferring note appears only for UK and SE orders.
        requireView().findViewById<TextView>(R.id.axsListingDetailsTransferringNote).makeVisibleOrGone(
            listOf(
                LocalesRepository.RegionData.UK,
                LocalesRepository.RegionData.SE
            ).contains(model.mode.order.region)
        )
    }

    /**
     * The title depends on the mode: preview gets the preview title, any other mode the plain
     * title.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        configureFragment {
            setTitle(if (model.mode is ListingDetailsViewModel.Mode.Preview) {
                R.string.axs_listing_details_preview_title
            } else R.string.axs_listing_details_title)
        }

        // If sameBy reports that the tickets differ by section, a "multiple sections" text is
        // shown; otherwise the first ticket's section is used. tickets[0] needs at least one
        // ticket.
        requireView().findViewById<TextView>(R.id.axsListingDetailsSection).text = if (!model.tickets.sameBy { it.section }) {
            getString(R.string.axs_mixed_tickets_multiple_sections)
        } else model.tickets[0].section

        requireView().findViewById<TextView>(R.id.axsListingDetailsRow).text = if (!model.tickets.sameBy { it.row }) {
            getString(R.string.axs_mixed_tickets_multiple_rows)
        } else model.tickets[0].row

        // Seat text is the lowest and highest seat after sorting, e.g. seats 12, 9, 11 give
        // "9-12". Numbered seats compare as numbers, other seats as text. first() throws when
        // tickets is empty, so there must be at least one ticket.
        requireView().findViewById<TextView>(R.id.axsListingDetailsSeat).text = model.tickets
            .sortedWith(compareBy({ it.seat?.toIntOrNull() }, { it.seat }))
            .let { sortedTickets ->
                if (sortedTickets.size > 1) {
                    sortedTickets.first().seat + "-" + sortedTickets.last().seat
                } else sortedTickets.first().seat
            }

        // The event header is filled from the order's event once and is not refreshed by the data
        // stream.
        requireView().findViewById<AXSEventView>(R.id.axsListingDetailsEventInfo).fromEvent(model.mode.order.event)

        // Three exclusive states: while loading, only the progress bar; loading finished without
        // data, the error group with the reload button; loading finished with data, the content.
        model.data.observe(this) { data ->
            requireView().findViewById<ProgressBar>(R.id.axsLoadableScreenProgress).makeVisibleOrGone(data.isLoading)
            requireView().findViewById<Group>(R.id.axsLoadableScreenErrorGroup).makeVisibleOrGone(!data.isLoading && data.data == null)
            requireView().findViewById<Button>(R.id.axsLoadableScreenReloadBtn).setOnClickListener(ReloadClickListener(this))
            requireView().findViewById<LinearLayout>(R.id.axsListingDetailsContent).makeVisibleOrGone(!data.isLoading && data.data != null)

            // initWithData runs only once loading has ended and data is present.
            if (!data.isLoading) {
                data.data?.let { initWithData(it) }
            }
        }

        // The dialogs appear only when an operation is not loading. The progress bar and buttons
        // below are updated on every emission, including loading ones.
        model.operationProgress.observe(this) { state ->
            if (!state.isLoading) {
                when (val data = state.data) {
                    is ListingDetailsViewModel.OperationResult.Success -> {
                        // The dialog cannot be cancelled, so the OK button, which reloads and
                        // navigates, is the only way to close it.
                        AlertDialog.Builder(context).run {
                            setTitle(R.string.axs_listing_notification_success_title)
                            setCancelable(false)

                            // In preview mode the success message says the listing was created; in
                            // any other mode it says the listing was deleted.
                            setMessage(if (model.mode is ListingDetailsViewModel.Mode.Preview) {
                                R.string.axs_listing_notification_listing_created
                            } else R.string.axs_listing_notification_listing_deleted)

                            setNeutralButton(R.string.axs_app_ok) { _, _ ->
                                // Order statuses may have changed, so the history is reloaded before leaving.
                                appModel.reloadOrderHistory()

                                // Pops up to and including order details, as onBackPressed does
                                // for Veritix orders.
                                getNavController(this@ListingDetailsFragment).run {
                                    navigateUp(
                                        R.id.axs_order_details,
                                        inclusive = true
                                    )
                                }
                            }

                            show()
                        }
                    }
                    is ListingDetailsViewModel.OperationResult.Error -> {
                        AlertDialog.Builder(context).run {
                            setCancelable(false)

                            // A non-blank message from the result is shown as it is. Otherwise a
                            // default is used: the retract error in review mode, the listing error
                            // in any other mode.
                            setMessage(
                                data.message?.takeIf { message -> message.isNotBlank() } ?: getString(
                                    if (model.mode is ListingDetailsViewModel.Mode.Review) {
                                        R.string.axs_listing_retract_error
                                    } else R.string.axs_listing_listing_error
                                )
                            )

                            setNeutralButton(R.string.axs_app_ok, ErrorDialogClickListener())

                            show()
                        }
                    }
                    // Null data means no finished operation to report, so no dialog is shown.
                    null -> {}
                }
            }

            // Invisible rather than gone, so the progress bar and buttons keep their layout space
            // while they swap.
            requireView().findViewById<ProgressBar>(R.id.axsListingDetailsOperationProgress).makeVisibleOrInvisible(state.isLoading)

            // Retract is offered only in review mode and List only in preview mode. Both are
            // hidden while an operation runs, so another tap cannot start a second one.
            requireView().findViewById<Button>(R.id.axsListingDetailsRetractBtn).makeVisibleOrInvisible(
                !state.isLoading && model.mode is ListingDetailsViewModel.Mode.Review
            )

            requireView().findViewById<Button>(R.id.axsListingDetailsListBtn).makeVisibleOrInvisible(
                !state.isLoading && model.mode is ListingDetailsViewModel.Mode.Preview
            )
        }

        // Click listeners are set once here; button visibility is controlled by the operation
        // observer above.
        requireView().findViewById<Button>(R.id.axsListingDetailsRetractBtn).setOnClickListener(RetractClickListener(this))
        requireView().findViewById<Button>(R.id.axsListingDetailsListBtn).setOnClickListener { model.listTicketsForSale() }

        // Only preview mode carries a card. Every other mode passes null, which hides the card
        // block.
        initCreditCard((model.mode as? ListingDetailsViewModel.Mode.Preview)?.card)
    }
}
