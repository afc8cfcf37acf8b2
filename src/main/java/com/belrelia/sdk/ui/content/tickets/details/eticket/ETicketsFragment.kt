/*
 * Shows the tickets of one order in one of two modes: a livestream panel, or a tickets screen with
 * a barcode pager and a detail pager. In the tickets screen, the view model's screen state drives
 * which buttons and sections appear through applyState. A TicketDetailsHelper sends its controls
 * state back into the model and handles the refund, donation and FAQ views. Swiping the barcode
 * pager moves the detail pager to the same page, which then resizes to its page's height. Revoking
 * a ticket shows a blocking loader, then either reloads the barcodes and the order history or
 * shows an error dialog.
 */
package com.belrelia.sdk.ui.content.tickets.details.eticket

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.belrelia.sdk.core.managers.locale.LocalesRepository
import com.belrelia.sdk.core.models.AXSOrder
import com.belrelia.sdk.core.models.AXSTicket
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.data.Services
import com.belrelia.sdk.ui.base.data.models.AppViewModel
import com.belrelia.sdk.ui.base.utils.getNavController
import com.belrelia.sdk.ui.base.utils.getViewModel
import com.belrelia.sdk.ui.base.utils.observe
import com.belrelia.sdk.ui.base.utils.observeLater
import com.belrelia.sdk.ui.base.utils.adapters.SimpleRecyclerViewAdapter
import com.belrelia.sdk.ui.base.utils.adapters.SimpleViewHolder
import com.belrelia.sdk.ui.base.utils.ext.doOnLayoutWithHeight
import com.belrelia.sdk.ui.base.utils.ext.getQuantityString
import com.belrelia.sdk.ui.base.utils.ext.getThemeColor
import com.belrelia.sdk.ui.base.utils.ext.inflate
import com.belrelia.sdk.ui.base.utils.ext.makeMeasureSpec
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrGone
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrInvisible
import com.belrelia.sdk.ui.base.utils.ext.postDelayed
import com.belrelia.sdk.ui.base.utils.ext.setDrawableTint
import com.belrelia.sdk.ui.base.utils.ext.setHtmlText
import com.belrelia.sdk.ui.base.utils.widgets.DoubleTextLayout
import com.belrelia.sdk.ui.base.utils.widgets.RecyclerViewPagerIndicator
import com.belrelia.sdk.ui.content.other.WebPageViewModel
import com.belrelia.sdk.ui.content.tickets.details.Details
import com.belrelia.sdk.ui.content.tickets.details.base.BannerMessageHandler
import com.belrelia.sdk.ui.content.tickets.details.base.TicketDetailsBaseFragment
import com.belrelia.sdk.ui.content.tickets.details.base.TicketDetailsBaseViewModel
import com.belrelia.sdk.ui.content.tickets.details.base.TicketDetailsHelper
import com.belrelia.sdk.ui.content.tickets.details.base.TicketViewHolder
import com.belrelia.sdk.ui.content.tickets.details.donations.DonationsViewModel
import com.belrelia.sdk.ui.content.tickets.details.eticket.ETicketsViewModel.ScreenState
import com.belrelia.sdk.ui.content.tickets.share.ShareETicketsViewModel
import com.belrelia.sdk.ui.content.tickets.sell.SellTicketsViewModel
import com.belrelia.sdk.ui.data.DateFormatStyle
import com.belrelia.sdk.ui.data.dateFormatter
import java.util.Locale

/**
 * Overrides the base fragment's hooks for the two modes and supplies the order, view model, bottom
 * sheet and flip views that the base fragment reads.
 */
internal class ETicketsFragment : TicketDetailsBaseFragment() {

    /**
     * Created lazily, so the lookup happens on first use rather than when the fragment is
     * constructed.
     */
    private val model: ETicketsViewModel by lazy { getViewModel(ETicketsViewModel::class, null) }
    /**
     * Taken from the host activity's scope, and the !! throws if there is no activity when first
     * read; it is used only after a successful revoke, to reload the order history.
     */
    private val appModel by lazy { getLifecycleActivity()!!.getViewModel(AppViewModel::class, null) }
    /**
     * Medium-style formatter used only to render the sell start date shown on the sell button.
     */
    private val dateFormatter = Services.dateFormatter(DateFormatStyle.Medium)
    /**
     * Assigned only in initTicketsMode, so reading it in livestream mode throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var ticketDetailsHelper: TicketDetailsHelper

    /**
     * Runs at construction, before any view exists: it selects the fragment layout, hides the
     * bottom bar and toolbar, and makes the status bar and toolbar translucent.
     */
    init {
        configureFragment {
            layout = R.layout.axs_tickets_e_ticket_fragment
            botBarVisible = false
            toolbarVisible = false
            translucentStatusBar = true
            translucentToolbar = true

            secure = true
        }
    }

    /**
     * A view is enabled only if its state is not Disabled and it is not loading, and visible
     * unless its state is Hidden; loading overrides Hidden. For example, Hidden with loading true
     * gives a visible but disabled view, and Enabled with loading false gives a visible, enabled
     * view.
     */
    private fun applyButtonState(view: View, state: ScreenState.ButtonState, loading: Boolean = false) {
        view.setEnabled(state != ScreenState.ButtonState.Disabled && !loading)
        view.makeVisibleOrGone(state != ScreenState.ButtonState.Hidden || loading)
    }

    private fun ScreenState.applyState() {
        // Null when there is no sell start date, or when the formatted date is null or blank;
        // otherwise it is the date uppercased in the default locale.
        val future_sell_end_date = this.sellStartDate?.let { it.format(dateFormatter)?.uppercase(Locale.getDefault())?.takeIf { it.isNotBlank() } }

        applyButtonState(requireView().findViewById(R.id.axsETicketShareBtn), shareBtnState)
        // A pending sell start date is passed as the loading flag, so the sell button stays
        // visible but disabled until that date, whatever sellBtnState says.
        applyButtonState(requireView().findViewById(R.id.axsETicketSellBtn), sellBtnState, loading = future_sell_end_date != null)
        // The secondary text is the date inside a localized format string, or null when no sell
        // start date is pending.
        requireView().findViewById<DoubleTextLayout>(R.id.axsETicketSellBtn).setSecondaryText(future_sell_end_date?.let { context?.getString(R.string.axs_ticket_detail_future_sell_transfer_format, it) })
        applyButtonState(requireView().findViewById(R.id.axsETicketRevokeBtn), revokeBtnState)

        requireView().findViewById<TextView>(R.id.axsETicketDeliveryDelayExplanation).makeVisibleOrGone(deliveryDelayed)

        requireView().findViewById<Group>(R.id.axsETicketDonationsGroup).makeVisibleOrGone(donateAvailable)
        requireView().findViewById<TextView>(R.id.axsETicketRefundDeadline).makeVisibleOrGone(refundDeadlineSupported)
        requireView().findViewById<Group>(R.id.axsETicketRefundGroup).makeVisibleOrGone(refundAvailable)

        requireView().findViewById<TextView>(R.id.axsETicketFAQs).makeVisibleOrGone(ticketFAQAvailable)

        requireView().findViewById<RecyclerViewPagerIndicator>(R.id.axsETicketBarcodeIndicator).makeVisibleOrGone(indicatorVisible)

        requireView().findViewById<TextView>(R.id.axsETicketLastUpdated).makeVisibleOrGone(lastUpdatedIn != null)
        // The line is hidden when lastUpdatedIn is null, so its HTML text is set only when a value
        // exists.
        lastUpdatedIn?.let { requireView().findViewById<TextView>(R.id.axsETicketLastUpdated).setHtmlText(Details.lastUpdateDescription(it, context)) }
    }

    private fun getContentContainer(): ViewGroup = requireView().findViewById(R.id.axsETicketContentContainer)

    private fun getTickets(): List<AXSTicket> = model.tickets

    /**
     * The adapter is told that every item changed, so each barcode item rebinds and reads the
     * model again.
     */
    private fun setBarcodesEnabled(adapter: SimpleRecyclerViewAdapter<AXSTicket>, enabled: Boolean) {
        model.setBarcodeEnabled(enabled)
        adapter.notifyDataSetChanged()
    }

    /**
     * Bottom sheet and flip views that the base fragment uses; the flip data also carries the
     * navigation action to the web page.
     */
    override val bottomSheetView: View get() = requireView().findViewById(R.id.axsETicketBottomSheet)
    override val flipData: FlipData get() = FlipData(
        requireView().findViewById(R.id.axsETicketContent),
        requireView().findViewById(R.id.axsETicketContentBack),
        requireView().findViewById(R.id.axsETicketContentFlipBack),
        requireView().findViewById(R.id.axsETicketContentBackContent),
        R.id.action_axs_e_tickets_to_web_page
    )

    /**
     * Both values come straight from the view model, so the base fragment and this one share the
     * same order.
     */
    override val order: AXSOrder get() = model.order
    override val viewModel: TicketDetailsBaseViewModel get() = model

    /**
     * Livestream mode adds its own layout to the content container at full size, and only this
     * layout's views are set up here.
     */
    override fun initLivestreamMode(data: LivestreamData) {
        super.initLivestreamMode(data)
        val content = inflate(R.layout.axs_tickets_e_ticket_content_livestream, getContentContainer(), false).apply { layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) }
        getContentContainer().addView(content)

        requireView().findViewById<TextView>(R.id.axsETicketLivestreamTitle).setText(requireContext().getQuantityString(R.plurals.axs_e_tickets_detail_count_format, model.ticketsCount, model.ticketsCount))
        requireView().findViewById<TextView>(R.id.axsETicketLivestreamUserName).setText(getString(R.string.axs_ticket_detail_username_format, model.userProfile?.firstName, model.userProfile?.lastName))
        // The enter button appears only when the event has started, a stream URL exists and the
        // model reports available tickets.
        requireView().findViewById<Button>(R.id.axsETicketLivestreamEnterBtn).makeVisibleOrGone(data.eventStarted && data.url != null && model.hasAvailableTickets)
        requireView().findViewById<TextView>(R.id.axsETicketLivestreamDescription).setText(data.description)

        requireView().findViewById<Button>(R.id.axsETicketLivestreamShareBtn).makeVisibleOrGone(model.canShare)
        // The share count line is hidden when the count is zero but its text is still set; the
        // plural form follows shareCount.
        requireView().findViewById<TextView>(R.id.axsETicketLivestreamShareDescription).makeVisibleOrGone(model.shareCount > 0)
        requireView().findViewById<TextView>(R.id.axsETicketLivestreamShareDescription).setText(requireContext().getQuantityString(R.plurals.axs_livestream_share_count_format, model.shareCount, model.shareCount))

        requireView().findViewById<Button>(R.id.axsETicketLivestreamShareBtn).setOnClickListener { getNavController().navigate(R.id.action_axs_e_tickets_to_share_e_tickets, ShareETicketsViewModel(model.order, model.onNotificationAction)) }
        // Opens the stream URL in whatever app handles ACTION_VIEW for it.
        requireView().findViewById<Button>(R.id.axsETicketLivestreamEnterBtn).setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW).setData(data.url)) }
    }

    override fun initTicketsMode() {
        super.initTicketsMode()
        // Attached directly to the container, so every later requireView().findViewById in this
        // method finds the views from this layout.
        inflate(R.layout.axs_tickets_e_ticket_content_tickets, getContentContainer(), true)

        val tickets = getTickets()

        // Item ids come from the ticket id's hashCode, so two tickets whose ids hash the same
        // share an adapter id.
        val barcodeAdapter = SimpleRecyclerViewAdapter<AXSTicket>(tickets, { id.hashCode().toLong() }, { ItemViewHolder(it) })

        val context = requireContext()

        // With the COVID notice, barcodes stay disabled until the alert's first callback enables
        // them; its link callback closes the dialog and opens the URL in the web page screen.
        // Without the notice, barcodes are enabled at once.
        if (model.shouldShowCovidNotice()) {
            setBarcodesEnabled(barcodeAdapter, false)
            model.covidManager.showAlert(context, model.order, R.style.Axs_Theme_Light_AlertDialog, { setBarcodesEnabled(barcodeAdapter, true) }) { dialog, url ->
                dialog.dismiss()
                getNavController().navigate(R.id.action_axs_e_tickets_to_web_page, WebPageViewModel(url, "", true))
            }
        } else setBarcodesEnabled(barcodeAdapter, true)

        // The helper opens URLs in the web page screen, and every state it emits is passed to
        // model.setControlsState while this fragment is observing.
        ticketDetailsHelper = TicketDetailsHelper(context, viewModel) { url ->
            getNavController().navigate(R.id.action_axs_e_tickets_to_web_page, WebPageViewModel(url, "", true))
        }.apply {
            state.observe(this@ETicketsFragment) { state ->
                model.setControlsState(state)
            }


            // The arguments are the refund and FAQ views and two banner handlers, then three
            // callbacks: one opens donations for this order, one makes the barcode pager rebind
            // its items, and one shows or hides the refund loader.
            setupRefund(
                requireView().findViewById(R.id.axsETicketRefundDeadline),
                requireView().findViewById(R.id.axsETicketRefundRequestBtn),
                requireView().findViewById(R.id.axsETicketIdDonateBtn),
                requireView().findViewById(R.id.axsETicketFAQs),
                BannerMessageHandler(requireView().findViewById(R.id.axsETicketBanner)),
                BannerMessageHandler(requireView().findViewById(R.id.axsETicketOrderStatusBanner)),
                { _ -> getNavController().navigate(R.id.action_axs_e_tickets_to_donations, DonationsViewModel(this@ETicketsFragment.order, this@ETicketsFragment.viewModel.onNotificationAction)) },
                { requireView().findViewById<ViewPager2>(R.id.axsETicketsBarcodeList).adapter?.notifyDataSetChanged() },
                { loading -> requireView().findViewById<FrameLayout>(R.id.axsETicketRefundLoader).makeVisibleOrGone(loading) }
            )
        }

        // Null screen states are ignored, so the views keep the last applied state.
        model.screenState.observe(this) { it?.applyState() }

        requireView().findViewById<TextView>(R.id.axsETicketTitle).setText(requireContext().getQuantityString(R.plurals.axs_e_tickets_detail_count_format, model.ticketsCount, model.ticketsCount))
        requireView().findViewById<TextView>(R.id.axsETicketUserName).setText(getString(R.string.axs_ticket_detail_username_format, model.userProfile?.firstName, model.userProfile?.lastName))

        // One theme colour tints the icons of both the refund request and the FAQ links.
        val iconColor = context.getThemeColor(R.attr.axsPrimaryLightColor)

        requireView().findViewById<TextView>(R.id.axsETicketRefundRequestBtn).setDrawableTint(iconColor)
        requireView().findViewById<TextView>(R.id.axsETicketFAQs).setDrawableTint(iconColor)

        // Holds the detail pager's inner RecyclerView only while the adapter is attached; the
        // height-fitting callback below reads it and does nothing when it is null.
        var rc: RecyclerView? = null

        requireView().findViewById<ViewPager2>(R.id.axsETicketTicketDetailPager).apply {
            // Users cannot swipe the detail pager; it only moves when the barcode pager does.
            isUserInputEnabled = false

            adapter = object : SimpleRecyclerViewAdapter<AXSTicket>(getTickets(), { id.hashCode().toLong() }, { TicketViewHolder(it, R.layout.axs_tickets_e_ticket_item, requireContext(), this@ETicketsFragment.order) }) {
                override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
                    super.onAttachedToRecyclerView(recyclerView)
                    rc = recyclerView
                }

                override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
                    super.onDetachedFromRecyclerView(recyclerView)
                    rc = null
                }
            }
        }

        // Both pagers are filled from getTickets(), so page N in one pager shows the same ticket
        // as page N in the other.
        requireView().findViewById<ViewPager2>(R.id.axsETicketsBarcodeList).apply {
            adapter = barcodeAdapter
        }
        // The indicator follows the barcode pager and marks the current page's view as activated.
        requireView().findViewById<RecyclerViewPagerIndicator>(R.id.axsETicketBarcodeIndicator).bind(requireView().findViewById(R.id.axsETicketsBarcodeList), R.layout.axs_indicator) {v, _, isActive ->
            v.isActivated = isActive
        }

        requireView().findViewById<ViewPager2>(R.id.axsETicketsBarcodeList).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Records the selected ticket, then moves the detail pager to the same position
                // unless a fake drag is in progress on it.
                model.setSelectedTicket(getTickets()[position])
                with(requireView().findViewById<ViewPager2>(R.id.axsETicketTicketDetailPager)) {
                    if (!isFakeDragging)
                        requireView().findViewById<ViewPager2>(R.id.axsETicketTicketDetailPager).setCurrentItem(position)
                }
            }
        })

        requireView().findViewById<ViewPager2>(R.id.axsETicketTicketDetailPager).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Fit the detail pager to the measured height of the selected page
                requireView().findViewById<ViewPager2>(R.id.axsETicketTicketDetailPager).postDelayed(20) {
                    rc?.run {
                        layoutManager?.findViewByPosition(position)?.let { view ->
                            requireView().findViewById<ViewPager2>(R.id.axsETicketTicketDetailPager).apply {
                                // The page view is measured first, so the pager is resized to its
                                // measured height.
                                view.makeMeasureSpec()
                                doOnLayoutWithHeight(view.measuredHeight)
                            }
                        }
                    }
                }
            }
        })

        // If a bank account is required, a dialog the user cannot dismiss by tapping outside asks
        // first: confirm opens the sell screen and cancel only closes the dialog. Otherwise the
        // sell screen opens directly.
        requireView().findViewById<DoubleTextLayout>(R.id.axsETicketSellBtn).setOnClickListener {
            if (model.bankAccountRequired)
                AlertDialog.Builder(this@ETicketsFragment.context, R.style.Axs_Theme_Light_AlertDialog)
                        .setTitle(getString(R.string.axs_ticket_detail_sell_alert_msg_title))
                        .setMessage(getString(R.string.axs_ticket_detail_sell_alert_msg))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.axs_ticket_detail_sell_alert_confirm)) { _, _ ->
                            getNavController().navigate(R.id.action_axs_e_tickets_to_sell_tickets, SellTicketsViewModel(model.order, model.onNotificationAction))
                        }
                        .setNegativeButton(getString(R.string.axs_ticket_detail_sell_alert_cancel)) { dialog, _ -> dialog.dismiss() }.show()
            else
                getNavController().navigate(R.id.action_axs_e_tickets_to_sell_tickets, SellTicketsViewModel(model.order, model.onNotificationAction))
        }

        // Opens the share screen with the order and the model's notification action, the same way
        // as the livestream share button.
        requireView().findViewById<Button>(R.id.axsETicketShareBtn).setOnClickListener {
            getNavController().navigate(R.id.action_axs_e_tickets_to_share_e_tickets, ShareETicketsViewModel(model.order, model.onNotificationAction))
        }

        // Revokes the ticket on the barcode pager's current page. The confirmation names the
        // forwarded recipient's first name, and only the confirm button calls revokeTicket.
        requireView().findViewById<Button>(R.id.axsETicketRevokeBtn).setOnClickListener {
            val ticket = getTickets()[requireView().findViewById<ViewPager2>(R.id.axsETicketsBarcodeList).currentItem]
            AlertDialog.Builder(this@ETicketsFragment.context, R.style.Axs_Theme_Light_AlertDialog)
                    .setMessage(getString(R.string.axs_e_tickets_detail_revoke_message_format, ticket.forwardedTo?.firstName))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.axs_e_tickets_detail_revoke_alert_confirm)) { _, _ -> model.revokeTicket(ticket) }
                    .setNegativeButton(getString(R.string.axs_e_tickets_detail_revoke_alert_cancel)) { dialog, _ -> dialog.dismiss() }.show()
        }

        // Passes the base fragment's upcoming-mode flag to the model after all the views and
        // observers are in place.
        model.setUpcomingMode(isUpcomingMode)

        // While a revoke is loading, a touch blocker and a spinner cover the screen. When it ends
        // with data == true, the barcode adapter gets the current tickets and the app reloads the
        // order history. Any other result (false or null) shows a generic error dialog.
        model.revokeLoader.observeLater(this) { state ->
            requireView().findViewById<View>(R.id.axsETicketDetailTouchBlocker).makeVisibleOrGone(state.isLoading)
            requireView().findViewById<ProgressBar>(R.id.axsETicketRevokeProgress).makeVisibleOrGone(state.isLoading)

            if (!state.isLoading) {
                if (state.data == true) {
                    // Only the barcode adapter gets the new ticket list here; the detail pager
                    // keeps the list it was created with.
                    barcodeAdapter.setData(getTickets())
                    barcodeAdapter.notifyDataSetChanged()
                    appModel.reloadOrderHistory()
                } else {
                    AlertDialog.Builder(this@ETicketsFragment.context, R.style.Axs_Theme_Light_AlertDialog)
                            .setCancelable(false)
                            .setMessage(R.string.axs_app_unknown_error_action_close)
                            .setNeutralButton(R.string.axs_app_ok) { dialog, _ -> dialog.dismiss() }
                            .show()
                }
            }
        }
    }


    /**
     * An inner class, so binding can read the fragment's model, its order and its string
     * resources.
     */
    private inner class ItemViewHolder(parent: ViewGroup) : SimpleViewHolder<AXSTicket>(R.layout.axs_tickets_e_tickets_barcode_list_item, parent) {
        /**
         * Every flag defaults to false, so each call hides whatever it does not name. The barcode
         * becomes invisible rather than gone, so it keeps its space in the layout.
         */
        private fun show(showMissingTitle: Boolean = false, showMissingDescription: Boolean = false, showBarcode: Boolean = false) {
            containerView.findViewById<TextView>(R.id.axsETicketListItemMissingTitle).makeVisibleOrGone(showMissingTitle)
            containerView.findViewById<TextView>(R.id.axsETicketListItemMissingDescription).makeVisibleOrGone(showMissingDescription)
            containerView.findViewById<ImageView>(R.id.axsETicketListItemBarcode).makeVisibleOrInvisible(showBarcode)
        }

        override fun bind(item: AXSTicket) {
            // Each state sets its own text or image and visibility. States not listed here touch
            // nothing, so a recycled holder keeps the previous item's content.
            when (model.getTicketInfo(item).state) {
                ETicketsViewModel.State.Available -> {
                    // Only Available tickets get a real barcode bitmap, taken from the model for
                    // this ticket.
                    containerView.findViewById<ImageView>(R.id.axsETicketListItemBarcode).setImageBitmap(model.getTicketBarcode(item))
                    show(showBarcode = true)
                }
                ETicketsViewModel.State.Shared -> {
                    // Shows the recipient's first name and email; either can be null if
                    // forwardedTo is null.
                    containerView.findViewById<TextView>(R.id.axsETicketListItemMissingDescription).text = getString(R.string.axs_e_tickets_detail_forwarded_format, item.forwardedTo?.firstName, item.forwardedTo?.email)
                    show(showMissingDescription = true)
                }
                ETicketsViewModel.State.Unavailable -> {
                    // In the US region, only the unavailable description is shown. In other
                    // regions, the missing title and the will-call text are shown.
                    val isUSRegion = order.region == LocalesRepository.RegionData.US
                    containerView.findViewById<TextView>(R.id.axsETicketListItemMissingDescription).setText(if (isUSRegion) R.string.axs_e_tickets_detail_unavailable else R.string.axs_e_tickets_detail_will_call_info)
                    show(showMissingTitle = !isUSRegion, showMissingDescription = true)
                }
                ETicketsViewModel.State.Unknown -> {
                    containerView.findViewById<TextView>(R.id.axsETicketListItemMissingDescription).setText(R.string.axs_ticket_detail_unknown)
                    show(showMissingDescription = true)
                }
                // Shows the same views and will-call text as a non-US Unavailable ticket.
                ETicketsViewModel.State.DifferentMOD -> {
                    containerView.findViewById<TextView>(R.id.axsETicketListItemMissingDescription).setText(R.string.axs_e_tickets_detail_will_call_info)
                    show(true, true, false)
                }
                ETicketsViewModel.State.Cancelled -> {
                    containerView.findViewById<TextView>(R.id.axsETicketListItemMissingDescription).setText(R.string.axs_e_tickets_detail_cancelled_order)
                    show(showMissingDescription = true)
                }
                // Both states show a fixed invalid-barcode image in the barcode slot instead of a
                // generated barcode.
                ETicketsViewModel.State.RefundActivated, ETicketsViewModel.State.DeliveryDelayed -> {
                    containerView.findViewById<ImageView>(R.id.axsETicketListItemBarcode).setImageResource(R.drawable.axs_invalid_barcode)
                    show(showBarcode = true)
                }
                else -> {}
            }
        }
    }
}
