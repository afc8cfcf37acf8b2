/*
 * Runs a two-stage ticket sell screen: the user first ticks which tickets to sell, then sets
 * price, expiration, split and a message, and finally moves on to card choice or a listing
 * preview. The view model holds all state (mode, selected tickets, form values, conversion
 * status); the fragment binds widgets to it and observes its live values to switch between the
 * ticket list and the options group, enable the next button and react to conversion results. Back
 * and home first ask the model to step back a stage and only leave the screen when it cannot.
 * Tickets that need conversion are confirmed in a dialog, and the conversion observer then carries
 * the flow forward with the converted ticket ids.
 */
package com.belrelia.sdk.ui.content.tickets.sell

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belrelia.sdk.core.models.AXSOfferListing
import com.belrelia.sdk.core.models.AXSTicket
import com.belrelia.sdk.core.models.AXSTime
import com.belrelia.sdk.core.utils.so
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.data.Services
import com.belrelia.sdk.ui.base.data.models.AppViewModel
import com.belrelia.sdk.ui.base.template.BaseFragment
import com.belrelia.sdk.ui.base.utils.getNavController
import com.belrelia.sdk.ui.base.utils.getViewModel
import com.belrelia.sdk.ui.base.utils.observe
import com.belrelia.sdk.ui.base.utils.adapters.HeaderFooterRecyclerViewAdapter
import com.belrelia.sdk.ui.base.utils.adapters.SimpleViewHolder
import com.belrelia.sdk.ui.base.utils.ext.bind
import com.belrelia.sdk.ui.base.utils.ext.enableLayoutTransition
import com.belrelia.sdk.ui.base.utils.ext.hideKeyboard
import com.belrelia.sdk.ui.base.utils.ext.inflate
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrGone
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrInvisible
import com.belrelia.sdk.ui.base.utils.ext.setHtmlText
import com.belrelia.sdk.ui.base.utils.widgets.CurrencyEditText
import com.belrelia.sdk.ui.base.utils.widgets.DoubleTextLayout
import com.belrelia.sdk.ui.base.utils.widgets.ExtendSpinner
import com.belrelia.sdk.ui.content.tickets.details.listed.ListingDetailsViewModel
import com.belrelia.sdk.ui.content.tickets.sell.cards.ChooseCreditCardViewModel
import com.belrelia.sdk.ui.data.DateFormatStyle
import com.belrelia.sdk.ui.data.dateFormatter
import com.belrelia.sdk.ui.template.AXSEventView
import com.google.android.material.textfield.TextInputLayout
import java.util.Locale

class SellTicketsFragment : BaseFragment() {

    /**
     * Both models are created lazily on first use; appModel comes from the host activity and is
     * shared there, and the !! throws if it is first touched while the fragment has no activity.
     */
    private val model: SellTicketsViewModel by lazy { getViewModel(SellTicketsViewModel::class, null) }
    private val appModel: AppViewModel by lazy { activity!!.getViewModel(AppViewModel::class, null) }

    /**
     * Pairs an expiration format with its label resource so one list can feed both the spinner
     * items and their titles.
     */
    private data class ExpirationFormatInfo(
        val expirationFormat: AXSOfferListing.ExpirationFormat,
        @StringRes val titleRes: Int
    )

    /**
     * The order of this list is the spinner order, and the restored selectedIndex is looked up in
     * this same list, so both must come from it.
     */
    private val expirationFormats = listOf(
        ExpirationFormatInfo(AXSOfferListing.ExpirationFormat.AtEventStartTime, R.string.axs_sell_expire_option_at_start_event),
        ExpirationFormatInfo(AXSOfferListing.ExpirationFormat.OneDayBeforeEvent, R.string.axs_sell_expire_option_one_day_event),
        ExpirationFormatInfo(AXSOfferListing.ExpirationFormat.OneDayFromNow, R.string.axs_sell_expire_option_one_day_now),
        ExpirationFormatInfo(AXSOfferListing.ExpirationFormat.OneHourAfterEventStart, R.string.axs_sell_expire_option_one_hour_start_event),
        ExpirationFormatInfo(AXSOfferListing.ExpirationFormat.OneHourBeforeEvent, R.string.axs_sell_expire_option_one_hour_event),
        ExpirationFormatInfo(AXSOfferListing.ExpirationFormat.OneWeekFromNow, R.string.axs_sell_expire_option_one_week_now)
    )

    private data class SplitFormatInfo(
        val splitFormat: AXSOfferListing.SplitFormat,
        @StringRes val titleRes: Int
    )

    private val splitFormats = listOf(
        SplitFormatInfo(AXSOfferListing.SplitFormat.AllTogether, R.string.axs_sell_split_option_sell_all),
        SplitFormatInfo(AXSOfferListing.SplitFormat.AnyNumber, R.string.axs_sell_split_option_sell_any),
        SplitFormatInfo(AXSOfferListing.SplitFormat.OnlyEven, R.string.axs_sell_split_option_sell_only_even)
    )

    /**
     * Medium-style formatter used by TicketsHolder to print the future date from which a ticket
     * can be listed.
     */
    private val dateFormatter = Services.dateFormatter(DateFormatStyle.Medium)

    init {
        configureFragment {
            layout = R.layout.axs_tickets_sell_tickets_fragment
            title = R.string.axs_sell_tickets_title
            homeIcon = R.drawable.axs_ic_toolbar_back
            botBarVisible = false
            toolbarVisible = true
        }
    }

    /**
     * prevMode returns true when it moved the model back one stage; the keyboard is then hidden
     * and the event consumed, otherwise the base class handles back and the screen is left.
     */
    override fun onBackPressed(): Boolean {
        return if (model.prevMode()) {
            view?.let { hideKeyboard(it) }
            true
        } else super.onBackPressed()
    }

    /**
     * The toolbar back arrow behaves exactly like the system back button, so it also steps back
     * through stages.
     */
    override fun onHomePressed(): Boolean = onBackPressed()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<LinearLayout>(R.id.axsSellTicketsContent).enableLayoutTransition(0)
        requireView().findViewById<LinearLayout>(R.id.axsSellTicketsContent).enableLayoutTransition(1)
        // Touching the content hides the keyboard without consuming the event
        requireView().findViewById<LinearLayout>(R.id.axsSellTicketsContent).setOnTouchListener { contentView, _ ->
            contentView?.let { hideKeyboard(it) }.so(false)
        }
        // Restores any earlier choice: with OneDayFromNow in the model indexOfFirst gives 2, and
        // with no value yet the index is -1; each pick is written straight back to
        // model.expirationType.
        requireView().findViewById<ExtendSpinner>(R.id.axsSellTicketsExpirationTypeSpinner).setup(
            list = expirationFormats.map { it.expirationFormat },
            titleProvider = { expirationFormat -> getString(expirationFormats.first { it.expirationFormat == expirationFormat }.titleRes) },
            defaultOption = R.string.axs_sell_expire_option_default,
            isSelectedProvider = { it == model.expirationType.value },
            selectedIndex = model.expirationType.value?.let { expirationType -> expirationFormats.indexOfFirst { it.expirationFormat == expirationType } } ?: -1,
            onSelected = { model.expirationType.value = it }
        )
        // Same pattern for the split option: AnyNumber restores index 1, no value gives -1, and
        // picks go to model.splitType.
        requireView().findViewById<ExtendSpinner>(R.id.axsSellTicketsSplitTypeSpinner).setup(
            list = splitFormats.map { it.splitFormat },
            titleProvider = { splitFormat -> getString(splitFormats.first { it.splitFormat == splitFormat }.titleRes) },
            defaultOption = R.string.axs_sell_split_option_default,
            isSelectedProvider = { it == model.splitType.value },
            selectedIndex = model.splitType.value?.let { splitType -> splitFormats.indexOfFirst { it.splitFormat == splitType } } ?: -1,
            onSelected = { model.splitType.value = it }
        )
        // One currency format, from the region and the order's currency, is shared by the price
        // field, the range label and the hint so all three render amounts the same way; the
        // binding formats the value to text, parses typed text back, and maps validation code 3 to
        // the price-range error while any other code shows no error.
        val currencyFormat = model.currentRegion.getCurrencyFormat(model.order.currencyCode)
        (requireView().findViewById<TextInputLayout>(R.id.axsSellTicketsPrice).editText as CurrencyEditText).let { editText ->
            model.pricePerTicket.bind(this, requireView().findViewById<TextInputLayout>(R.id.axsSellTicketsPrice), { currencyFormat.format(it) ?: "" }, { value -> currencyFormat.parse(value) }, { if (it == 3) getString(R.string.axs_sell_price_range_error) else null })
            // The input widget is given the same format and region that the binding above uses.
            editText.setFormat(currencyFormat, model.currentRegion)
        }
        // The message field is bound with an error mapper that always returns null, so it never
        // shows an error.
        model.message.bind(this, requireView().findViewById<TextInputLayout>(R.id.axsSellTicketsMessage)) { null }
        // With no price range the label is made invisible but keeps its space and the hint is left
        // untouched; with a range such as (20, 150) the label shows both bounds and the hint shows
        // only the lower one.
        model.priceRange.let { priceRange ->
            requireView().findViewById<TextView>(R.id.axsSellTicketsPriceRange).makeVisibleOrInvisible(priceRange != null)
            if (priceRange != null) {
                requireView().findViewById<TextView>(R.id.axsSellTicketsPriceRange).text =
                    getString(R.string.axs_sell_price_range_format, currencyFormat.format(priceRange.first), currencyFormat.format(priceRange.second))
                requireView().findViewById<TextInputLayout>(R.id.axsSellTicketsPrice).hint =
                    getString(R.string.axs_sell_price_per_ticket_range_placeholder_format, currencyFormat.format(priceRange.first))
            }
        }
        requireView().findViewById<TextView>(R.id.axsSellTicketsPriceRange).setOnClickListener { getNavController().navigate(R.id.action_axs_sell_tickets_to_price_range_explanation) }
        requireView().findViewById<RecyclerView>(R.id.axsSellTicketsList).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // The adapter takes a one-time copy of availableTickets with a header row and no footer;
        // later selection changes only refresh rows through the selectedTickets observer below.
        val ticketsAdapter = HeaderFooterRecyclerViewAdapter<Unit, AXSTicket, Unit>(
            model.availableTickets.toList(),
            listItemToIdConverter = { id.hashCode().toLong() },
            listHeaderItemCreator = { parent -> TicketsHeaderHolder(parent) },
            listFooterItemCreator = null,
            listItemCreator = { parent -> TicketsHolder(parent) }
        )
        requireView().findViewById<RecyclerView>(R.id.axsSellTicketsList).adapter = ticketsAdapter

        requireView().findViewById<TextView>(R.id.axsSellTicketsStepOne).setHtmlText(getString(R.string.axs_sell_step_one_label))
        // sellTogether picks the wording that asks for contiguous seats instead of the plain seat
        // question.
        requireView().findViewById<TextView>(R.id.axsSellTicketsStepOneDescription).setHtmlText(
            getString(if (model.sellTogether) R.string.axs_sell_step_one_which_seats_contiguous_label else R.string.axs_sell_step_one_which_seats_label)
        )
        requireView().findViewById<TextView>(R.id.axsSellTicketsStepTwo).setHtmlText(getString(R.string.axs_sell_step_two_label))

        requireView().findViewById<AXSEventView>(R.id.axsSellTicketsEvent).fromEvent(model.order.event)
        // nextMode returns true when it advanced the model a stage; only when it does not, the
        // data is validated and the flow either asks to convert first or continues at once with
        // the ids of the selected tickets.
        requireView().findViewById<Button>(R.id.axsSellTicketsNextBtn).setOnClickListener {
            if (!model.nextMode()) {
                if (!model.validateData()) return@setOnClickListener
                if (model.conversionRequired) {
                    askForConversion()
                } else {
                    goNext(R.id.action_axs_sell_tickets_to_choose_credit_card, R.id.action_axs_sell_tickets_to_listing_details, model.selectedTickets.value.map { it.id })
                }
            }
        }

        // Mode decides which group is shown; gone groups take no layout space, so only the current
        // stage's controls are laid out.
        observe(model.mode, this) { mode ->
            requireView().findViewById<LinearLayout>(R.id.axsSellTicketsListGroup).makeVisibleOrGone(mode.ticketsEnabled)
            requireView().findViewById<LinearLayout>(R.id.axsSellTicketsOptionsGroup).makeVisibleOrGone(mode.detailsEnabled)
        }
        // The next button is enabled only while the model reports the current stage as valid.
        observe(model.isValid, this) { requireView().findViewById<Button>(R.id.axsSellTicketsNextBtn).isEnabled = it }
        observe(model.conversionStatus, this) { status ->
            requireView().findViewById<FrameLayout>(R.id.axsSellTicketsConversionProgress).makeVisibleOrInvisible(status.isLoading)
            status.data?.let {
                when (it) {
                    is SellTicketsViewModel.ConversionStatus.Failed -> {
                        // A failed conversion shows a non-cancelable alert whose only button
                        // dismisses it, leaving the user on this screen.
                        AlertDialog.Builder(context)
                            .setMessage(R.string.axs_sell_conversion_alert_failed)
                            .setCancelable(false)
                            .setNeutralButton(R.string.axs_app_ok) { _, _ -> }
                            .show()
                    }
                    is SellTicketsViewModel.ConversionStatus.Delayed -> {
                        showConversionInProgressAlert()
                    }
                    is SellTicketsViewModel.ConversionStatus.Converted -> {
                        // The status is cleared before moving on so the same Converted result is
                        // not handled twice, and the order history is reloaded because the tickets
                        // changed; navigation then uses the converted ids rather than the
                        // originally selected ones.
                        model.clearConversionStatus()
                        appModel.reloadOrderHistory()
                        goNext(R.id.action_axs_sell_tickets_converted_to_choose_credit_card, R.id.action_axs_sell_tickets_converted_to_listing_details, it.convertedTicketsIds)
                    }
                }
            }
        }

        // Selection changes redraw every row because each row reads its checked state from the
        // model when bound.
        observe(model.selectedTickets, this) { ticketsAdapter.notifyDataSetChanged() }
    }

    // Fills the spinner: a placeholder while nothing is chosen, the chosen title, and a dropdown marking the selected option
    @Suppress("UNCHECKED_CAST")
    private fun <T> ExtendSpinner.setup(
        list: List<T>,
        titleProvider: (T) -> String,
        @StringRes defaultOption: Int,
        isSelectedProvider: (T) -> Boolean,
        selectedIndex: Int,
        onSelected: (T) -> Unit
    ) {
        // The spinner gets three builders: the placeholder view shown when nothing is chosen, the
        // view for the chosen item, and the holder for each dropdown row.
        setUpSpinner(
            list,
            { parent: ViewGroup ->
                context.inflate(R.layout.axs_template_spinner_list_item_no_selection, parent, false).also {
                    it.findViewById<TextView>(R.id.axsListItemNoSelection).text = getString(defaultOption)
                }
            },
            { parent: ViewGroup, item: T ->
                context.inflate(R.layout.axs_template_spinner_list_item_selected, parent, false).also {
                    it.findViewById<TextView>(R.id.axsListItemSelectedTitle).text = titleProvider(item)
                }
            },
            {
                SimpleViewHolder<T>(R.layout.axs_template_spinner_list_item_dropdown, it) { item ->
                    containerView.findViewById<TextView>(R.id.axsListItemDropdownTitle).text = titleProvider(item)
                    // A drawable id of 0 clears the end icon, so a reused row never keeps a
                    // checkmark from an item that is no longer selected.
                    containerView.findViewById<TextView>(R.id.axsListItemDropdownTitle)
                        .setCompoundDrawablesWithIntrinsicBounds(0, 0, if (isSelectedProvider(item)) R.drawable.axs_ic_checkmark else 0, 0)
                }
            }
        )
        // The unchecked cast holds as long as the spinner is only ever fed the list passed in
        // here.
        setOnSelectionChangedListener { item, _ -> onSelected(item as T) }
        setSelection(selectedIndex)
    }

    /**
     * Continue starts the conversion, whose progress and result come back through the
     * conversionStatus observer; Cancel just closes the dialog and the user stays on the screen.
     */
    private fun askForConversion() =
        AlertDialog.Builder(context)
            .setTitle(R.string.axs_sell_conversion_alert_title)
            .setMessage(R.string.axs_sell_conversion_alert_message)
            .setPositiveButton(R.string.axs_sell_conversion_alert_contunue, { _, _ -> model.convertTicketsToDigital() })
            .setNegativeButton(R.string.axs_sell_conversion_alert_cancel, null)
            .show()

    /**
     * Used when conversion takes longer: OK reloads the order history and leaves the sell flow by
     * navigating back to the order details destination.
     */
    private fun showConversionInProgressAlert() =
        AlertDialog.Builder(context)
            .setMessage(R.string.axs_sell_conversion_alert_in_progress)
            .setNeutralButton(R.string.axs_sell_conversion_alert_ok, { _, _ ->
                appModel.reloadOrderHistory()
                getNavController().navigateUp(R.id.axs_order_details, true)
            })
            .show()

    /**
     * Builds the listing options and routes by region: the card step when the region supports
     * adding cards, otherwise a listing preview with no card; both receive the full selected
     * tickets as a set plus the notification action.
     */
    private fun goNext(@IdRes nextCreditCardAddingDestination: Int, @IdRes listingDetailsDestination: Int, convertedTickets: List<String>) {
        // The !! calls rely on validateData having passed, and they throw if price, expiration or
        // split is still null; the ticket ids are whichever list the caller passed, selected or
        // converted.
        val options = Sell.Options(order = model.order, pricePerTicket = model.pricePerTicket.value!!.toFloat(), expirationType = model.expirationType.value!!, splitType = model.splitType.value!!, selectedTicketsIds =  convertedTickets, message = model.message.value)
        if (model.order.region.isCreditCardAddingSupported) {
            getNavController().navigate(nextCreditCardAddingDestination, ChooseCreditCardViewModel(order = model.order, options, model.selectedTickets.value.toHashSet(), model.onNotificationAction))
        } else {
            // Preview mode without a card id, because no card step was shown in this region.
            val mode = ListingDetailsViewModel.Mode.Preview(options = options, cardId = null)
            getNavController().navigate(listingDetailsDestination, ListingDetailsViewModel(mode, model.selectedTickets.value.toHashSet(), mode.options.selectedTicketsIds, model.onNotificationAction))
        }
    }

    private inner class TicketsHolder(parent: ViewGroup) : SimpleViewHolder<AXSTicket>(R.layout.axs_tickets_selectable_ticket_item, parent) {
        init {
            // itemData is null until the holder is bound, so a tap before binding does nothing;
            // otherwise the model toggles the ticket and the selectedTickets observer redraws the
            // list.
            containerView.findViewById<CheckBox>(R.id.axsListItemSelectableTicketChecked).setOnClickListener { itemData?.let { model.changeTicketSelection(it) } }
        }

        override fun bind(item: AXSTicket) {
            super.bind(item)
            // Tickets that can only be listed from a future date are shown disabled with that date
            val transferDate : String? = item.listingStartDate.takeIf { it.date != null && it.compareTo(AXSTime.now) > 0 }?.run { format(dateFormatter)?.toUpperCase(Locale.getDefault()) }
            containerView.findViewById<DoubleTextLayout>(R.id.axsListItemSelectableTicketSection).setPrimaryText(item.section)
            containerView.findViewById<DoubleTextLayout>(R.id.axsListItemSelectableTicketSection).setSecondaryText(item.priceCode)
            containerView.findViewById<TextView>(R.id.axsListItemSelectableTicketRow).text = item.row
            containerView.findViewById<TextView>(R.id.axsListItemSelectableTicketSeat).text = item.seat
            // The checked state is read from the model at every bind instead of being kept in the
            // row, so recycled rows stay correct.
            containerView.findViewById<CheckBox>(R.id.axsListItemSelectableTicketChecked).isChecked = model.isTicketSelected(item)
            containerView.findViewById<CheckBox>(R.id.axsListItemSelectableTicketChecked).isEnabled = transferDate == null


            containerView.findViewById<TextView>(R.id.axsListItemSelectableSellTransferDate).makeVisibleOrGone(transferDate != null)
            // The text is set even when there is no date, but in that case the label has just been
            // made gone.
            containerView.findViewById<TextView>(R.id.axsListItemSelectableSellTransferDate).text = context?.getString(R.string.axs_sell_future_sell_date_format, transferDate)
            itemView.isEnabled = transferDate == null
        }
    }

    /**
     * Header row with no data to bind; the adapter adds it above the tickets.
     */
    private class TicketsHeaderHolder(parent: ViewGroup) : SimpleViewHolder<Unit>(R.layout.axs_tickets_selectable_ticket_header, parent)
}
