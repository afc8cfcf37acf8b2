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
import com.belrelia.sdk.ui.AppResources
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

internal class ETicketsFragment : TicketDetailsBaseFragment() {

    private val model: ETicketsViewModel by lazy { getViewModel(ETicketsViewModel::class, null) }
    private val appModel by lazy { getLifecycleActivity()!!.getViewModel(AppViewModel::class, null) }
    private val dateFormatter = Services.dateFormatter(DateFormatStyle.Medium)
    private lateinit var ticketDetailsHelper: TicketDetailsHelper

    init {
        configureFragment {
            layout = AppResources.layout.axs_tickets_e_ticket_fragment
            botBarVisible = false
            toolbarVisible = false
            translucentStatusBar = true
            translucentToolbar = true

            secure = true
        }
    }

    private fun applyButtonState(view: View, state: ScreenState.ButtonState, loading: Boolean = false) {
        // Loading wins over the state: a button that is loading stays visible even when its state
        // is Hidden, but it is always disabled.
        view.setEnabled(state != ScreenState.ButtonState.Disabled && !loading)
        view.makeVisibleOrGone(state != ScreenState.ButtonState.Hidden || loading)
    }

    private fun ScreenState.applyState() {
        // The sell start date only counts when it formats to a non-blank string. If it does, the
        // sell button is forced into its loading form (visible but disabled) and shows the date as
        // secondary text.
        val future_sell_end_date = this.sellStartDate?.let { it.format(dateFormatter)?.uppercase(Locale.getDefault())?.takeIf { it.isNotBlank() } }

        applyButtonState(requireView().findViewById(AppResources.ViewIds.axsETicketShareBtn), shareBtnState)
        // A future sell start date keeps the sell button visible and disabled whatever
        // sellBtnState says, so the date can be shown on it.
        applyButtonState(requireView().findViewById(AppResources.ViewIds.axsETicketSellBtn), sellBtnState, loading = future_sell_end_date != null)
        // With no future date, the secondary text is set to null, which clears any date left from
        // an earlier state.
        requireView().findViewById<DoubleTextLayout>(AppResources.ViewIds.axsETicketSellBtn).setSecondaryText(future_sell_end_date?.let { context?.getString(AppResources.string.axs_ticket_detail_future_sell_transfer_format, it) })
        applyButtonState(requireView().findViewById(AppResources.ViewIds.axsETicketRevokeBtn), revokeBtnState)

        requireView().findViewById<TextView>(AppResources.ViewIds.axsETicketDeliveryDelayExplanation).makeVisibleOrGone(deliveryDelayed)

        requireView().findViewById<Group>(AppResources.ViewIds.axsETicketDonationsGroup).makeVisibleOrGone(donateAvailable)
        requireView().findViewById<TextView>(AppResources.ViewIds.axsETicketRefundDeadline).makeVisibleOrGone(refundDeadlineSupported)
        requireView().findViewById<Group>(AppResources.ViewIds.axsETicketRefundGroup).makeVisibleOrGone(refundAvailable)

        requireView().findViewById<TextView>(AppResources.ViewIds.axsETicketFAQs).makeVisibleOrGone(ticketFAQAvailable)

        requireView().findViewById<RecyclerViewPagerIndicator>(AppResources.ViewIds.axsETicketBarcodeIndicator).makeVisibleOrGone(indicatorVisible)

        requireView().findViewById<TextView>(AppResources.ViewIds.axsETicketLastUpdated).makeVisibleOrGone(lastUpdatedIn != null)
        // The text is only replaced when a timestamp exists. When it is null the view is hidden,
        // so stale text is never visible.
        lastUpdatedIn?.let { requireView().findViewById<TextView>(AppResources.ViewIds.axsETicketLastUpdated).setHtmlText(Details.lastUpdateDescription(it, context)) }
    }

    private fun getContentContainer(): ViewGroup = requireView().findViewById(AppResources.ViewIds.axsETicketContentContainer)

    private fun getTickets(): List<AXSTicket> = model.tickets

    private fun setBarcodesEnabled(adapter: SimpleRecyclerViewAdapter<AXSTicket>, enabled: Boolean) {
        model.setBarcodeEnabled(enabled)
        adapter.notifyDataSetChanged()
    }

    override val bottomSheetView: View get() = requireView().findViewById(AppResources.ViewIds.axsETicketBottomSheet)
    override val flipData: FlipData get() = FlipData(
        requireView().findViewById(AppResources.ViewIds.axsETicketContent),
        requireView().findViewById(AppResources.ViewIds.axsETicketContentBack),
        requireView().findViewById(AppResources.ViewIds.axsETicketContentFlipBack),
        requireView().findViewById(AppResources.ViewIds.axsETicketContentBackContent),
        AppResources.ViewIds.action_axs_e_tickets_to_web_page
    )

    override val order: AXSOrder get() = model.order
    override val viewModel: TicketDetailsBaseViewModel get() = model

    override fun initLivestreamMode(data: LivestreamData) {
        super.initLivestreamMode(data)
        // Match-parent params are set on the inflated view because it is inflated without
        // attaching to the container.
        val content = inflate(AppResources.layout.axs_tickets_e_ticket_content_livestream, getContentContainer(), false).apply { layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) }
        getContentContainer().addView(content)

        requireView().findViewById<TextView>(AppResources.ViewIds.axsETicketLivestreamTitle).setText(requireContext().getQuantityString(AppResources.plurals.axs_e_tickets_detail_count_format, model.ticketsCount, model.ticketsCount))
        requireView().findViewById<TextView>(AppResources.ViewIds.axsETicketLivestreamUserName).setText(getString(AppResources.string.axs_ticket_detail_username_format, model.userProfile?.firstName, model.userProfile?.lastName))
        // Entering the livestream needs three things: the event has started, a URL exists, and at
        // least one ticket is available.
        requireView().findViewById<Button>(AppResources.ViewIds.axsETicketLivestreamEnterBtn).makeVisibleOrGone(data.eventStarted && data.url != null && model.hasAvailableTickets)
        requireView().findViewById<TextView>(AppResources.ViewIds.axsETicketLivestreamDescription).setText(data.description)

        requireView().findViewById<Button>(AppResources.ViewIds.axsETicketLivestreamShareBtn).makeVisibleOrGone(model.canShare)
        // The share count line is only shown when at least one ticket has been shared.
        requireView().findViewById<TextView>(AppResources.ViewIds.axsETicketLivestreamShareDescription).makeVisibleOrGone(model.shareCount > 0)
        requireView().findViewById<TextView>(AppResources.ViewIds.axsETicketLivestreamShareDescription).setText(requireContext().getQuantityString(AppResources.plurals.axs_livestream_share_count_format, model.shareCount, model.shareCount))

        requireView().findViewById<Button>(AppResources.ViewIds.axsETicketLivestreamShareBtn).setOnClickListener { getNavController().navigate(AppResources.ViewIds.action_axs_e_tickets_to_share_e_tickets, ShareETicketsViewModel(model.order, model.onNotificationAction)) }
        requireView().findViewById<Button>(AppResources.ViewIds.axsETicketLivestreamEnterBtn).setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW).setData(data.url)) }
    }

    override fun initTicketsMode() {
        super.initTicketsMode()
        inflate(AppResources.layout.axs_tickets_e_ticket_content_tickets, getContentContainer(), true)

        val tickets = getTickets()

        // Stable item ids come from the ticket id's hash. Two tickets whose ids hash alike would
        // share an item id.
        val barcodeAdapter = SimpleRecyclerViewAdapter<AXSTicket>(tickets, { id.hashCode().toLong() }, { ItemViewHolder(it) })

        val context = requireContext()

        // Barcodes stay disabled while the notice is pending. They are enabled only from the
        // alert's callback, or straight away when no notice is due.
        if (model.shouldShowCovidNotice()) {
            // Disabling before the alert is shown keeps barcodes from appearing for even one frame
            // behind the dialog.
            setBarcodesEnabled(barcodeAdapter, false)
            model.covidManager.showAlert(context, model.order, AppResources.style.Axs_Theme_Light_AlertDialog, { setBarcodesEnabled(barcodeAdapter, true) }) { dialog, url ->
                dialog.dismiss()
                getNavController().navigate(AppResources.ViewIds.action_axs_e_tickets_to_web_page, WebPageViewModel(url, "", true))
            }
        } else setBarcodesEnabled(barcodeAdapter, true)

        ticketDetailsHelper = TicketDetailsHelper(context, viewModel) { url ->
            getNavController().navigate(AppResources.ViewIds.action_axs_e_tickets_to_web_page, WebPageViewModel(url, "", true))
        }.apply {
            // Helper control state flows into the view model, which folds it into the screen state
            // observed below.
            state.observe(this@ETicketsFragment) { state ->
                model.setControlsState(state)
            }


            setupRefund(
                requireView().findViewById(AppResources.ViewIds.axsETicketRefundDeadline),
                requireView().findViewById(AppResources.ViewIds.axsETicketRefundRequestBtn),
                requireView().findViewById(AppResources.ViewIds.axsETicketIdDonateBtn),
                requireView().findViewById(AppResources.ViewIds.axsETicketFAQs),
                BannerMessageHandler(requireView().findViewById(AppResources.ViewIds.axsETicketBanner)),
                BannerMessageHandler(requireView().findViewById(AppResources.ViewIds.axsETicketOrderStatusBanner)),
                { _ -> getNavController().navigate(AppResources.ViewIds.action_axs_e_tickets_to_donations, DonationsViewModel(this@ETicketsFragment.order, this@ETicketsFragment.viewModel.onNotificationAction)) },
                { requireView().findViewById<ViewPager2>(AppResources.ViewIds.axsETicketsBarcodeList).adapter?.notifyDataSetChanged() },
                { loading -> requireView().findViewById<FrameLayout>(AppResources.ViewIds.axsETicketRefundLoader).makeVisibleOrGone(loading) }
            )
        }

        // A null screen state is ignored, so the views keep their last applied state.
        model.screenState.observe(this) { it?.applyState() }

        requireView().findViewById<TextView>(AppResources.ViewIds.axsETicketTitle).setText(requireContext().getQuantityString(AppResources.plurals.axs_e_tickets_detail_count_format, model.ticketsCount, model.ticketsCount))
        requireView().findViewById<TextView>(AppResources.ViewIds.axsETicketUserName).setText(getString(AppResources.string.axs_ticket_detail_username_format, model.userProfile?.firstName, model.userProfile?.lastName))

        val iconColor = context.getThemeColor(AppResources.attr.axsPrimaryLightColor)

        requireView().findViewById<TextView>(AppResources.ViewIds.axsETicketRefundRequestBtn).setDrawableTint(iconColor)
        requireView().findViewById<TextView>(AppResources.ViewIds.axsETicketFAQs).setDrawableTint(iconColor)

        // Holds the detail pager's inner RecyclerView while the adapter is attached. It is used to
        // measure the selected page, and is null once the adapter is detached.
        var rc: RecyclerView? = null

        requireView().findViewById<ViewPager2>(AppResources.ViewIds.axsETicketTicketDetailPager).apply {
            // The detail pager takes no swipes of its own. It only follows the barcode pager, so
            // both always show the same index.
            isUserInputEnabled = false

            // Both pagers are built from getTickets(), so a position in one maps to the same
            // ticket in the other.
            adapter = object : SimpleRecyclerViewAdapter<AXSTicket>(getTickets(), { id.hashCode().toLong() }, { TicketViewHolder(it, AppResources.layout.axs_tickets_e_ticket_item, requireContext(), this@ETicketsFragment.order) }) {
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

        requireView().findViewById<ViewPager2>(AppResources.ViewIds.axsETicketsBarcodeList).apply {
            adapter = barcodeAdapter
        }
        requireView().findViewById<RecyclerViewPagerIndicator>(AppResources.ViewIds.axsETicketBarcodeIndicator).bind(requireView().findViewById(AppResources.ViewIds.axsETicketsBarcodeList), AppResources.layout.axs_indicator) {v, _, isActive ->
            v.isActivated = isActive
        }

        requireView().findViewById<ViewPager2>(AppResources.ViewIds.axsETicketsBarcodeList).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // The barcode pager is the source of truth for the selected ticket.
                model.setSelectedTicket(getTickets()[position])
                with(requireView().findViewById<ViewPager2>(AppResources.ViewIds.axsETicketTicketDetailPager)) {
                    // Setting the current item during a fake drag would fight that drag, so the
                    // detail pager is only moved when none is running.
                    if (!isFakeDragging)
                        requireView().findViewById<ViewPager2>(AppResources.ViewIds.axsETicketTicketDetailPager).setCurrentItem(position)
                }
            }
        })

        requireView().findViewById<ViewPager2>(AppResources.ViewIds.axsETicketTicketDetailPager).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Fit the detail pager to the measured height of the selected page
                requireView().findViewById<ViewPager2>(AppResources.ViewIds.axsETicketTicketDetailPager).postDelayed(20) {
                    // If the adapter has been detached, or the page view is not found, the pager
                    // keeps its current height.
                    rc?.run {
                        layoutManager?.findViewByPosition(position)?.let { view ->
                            requireView().findViewById<ViewPager2>(AppResources.ViewIds.axsETicketTicketDetailPager).apply {
                                view.makeMeasureSpec()
                                doOnLayoutWithHeight(view.measuredHeight)
                            }
                        }
                    }
                }
            }
        })

        // When a bank account is required, the user must confirm a non-cancelable alert before
        // going to selling. Otherwise the app navigates straight away.
        requireView().findViewById<DoubleTextLayout>(AppResources.ViewIds.axsETicketSellBtn).setOnClickListener {
            if (model.bankAccountRequired)
                AlertDialog.Builder(this@ETicketsFragment.context, AppResources.style.Axs_Theme_Light_AlertDialog)
                        .setTitle(getString(AppResources.string.axs_ticket_detail_sell_alert_msg_title))
                        .setMessage(getString(AppResources.string.axs_ticket_detail_sell_alert_msg))
                        .setCancelable(false)
                        .setPositiveButton(getString(AppResources.string.axs_ticket_detail_sell_alert_confirm)) { _, _ ->
                            getNavController().navigate(AppResources.ViewIds.action_axs_e_tickets_to_sell_tickets, SellTicketsViewModel(model.order, model.onNotificationAction))
                        }
                        .setNegativeButton(getString(AppResources.string.axs_ticket_detail_sell_alert_cancel)) { dialog, _ -> dialog.dismiss() }.show()
            else
                getNavController().navigate(AppResources.ViewIds.action_axs_e_tickets_to_sell_tickets, SellTicketsViewModel(model.order, model.onNotificationAction))
        }

        requireView().findViewById<Button>(AppResources.ViewIds.axsETicketShareBtn).setOnClickListener {
            getNavController().navigate(AppResources.ViewIds.action_axs_e_tickets_to_share_e_tickets, ShareETicketsViewModel(model.order, model.onNotificationAction))
        }

        requireView().findViewById<Button>(AppResources.ViewIds.axsETicketRevokeBtn).setOnClickListener {
            // The ticket to revoke is the one on the visible barcode page, read when the button is
            // tapped.
            val ticket = getTickets()[requireView().findViewById<ViewPager2>(AppResources.ViewIds.axsETicketsBarcodeList).currentItem]
            AlertDialog.Builder(this@ETicketsFragment.context, AppResources.style.Axs_Theme_Light_AlertDialog)
                    .setMessage(getString(AppResources.string.axs_e_tickets_detail_revoke_message_format, ticket.forwardedTo?.firstName))
                    .setCancelable(false)
                    .setPositiveButton(getString(AppResources.string.axs_e_tickets_detail_revoke_alert_confirm)) { _, _ -> model.revokeTicket(ticket) }
                    .setNegativeButton(getString(AppResources.string.axs_e_tickets_detail_revoke_alert_cancel)) { dialog, _ -> dialog.dismiss() }.show()
        }

        // Upcoming mode is passed on after the observers and listeners above are in place.
        model.setUpcomingMode(isUpcomingMode)

        // observeLater only reacts to changes after this point, so a revoke result that is already
        // stored is not replayed when the view is built.
        model.revokeLoader.observeLater(this) { state ->
            requireView().findViewById<View>(AppResources.ViewIds.axsETicketDetailTouchBlocker).makeVisibleOrGone(state.isLoading)
            requireView().findViewById<ProgressBar>(AppResources.ViewIds.axsETicketRevokeProgress).makeVisibleOrGone(state.isLoading)

            if (!state.isLoading) {
                // On success, the barcode adapter is reloaded with the current ticket list and the
                // order history is refreshed. On failure, a generic error alert is shown.
                if (state.data == true) {
                    barcodeAdapter.setData(getTickets())
                    barcodeAdapter.notifyDataSetChanged()
                    appModel.reloadOrderHistory()
                } else {
                    AlertDialog.Builder(this@ETicketsFragment.context, AppResources.style.Axs_Theme_Light_AlertDialog)
                            .setCancelable(false)
                            .setMessage(AppResources.string.axs_app_unknown_error_action_close)
                            .setNeutralButton(AppResources.string.axs_app_ok) { dialog, _ -> dialog.dismiss() }
                            .show()
                }
            }
        }
    }


    private inner class ItemViewHolder(parent: ViewGroup) : SimpleViewHolder<AXSTicket>(AppResources.layout.axs_tickets_e_tickets_barcode_list_item, parent) {
        private fun show(showMissingTitle: Boolean = false, showMissingDescription: Boolean = false, showBarcode: Boolean = false) {
            containerView.findViewById<TextView>(AppResources.ViewIds.axsETicketListItemMissingTitle).makeVisibleOrGone(showMissingTitle)
            containerView.findViewById<TextView>(AppResources.ViewIds.axsETicketListItemMissingDescription).makeVisibleOrGone(showMissingDescription)
            // The barcode becomes invisible rather than gone, so the item keeps its size when only
            // text is shown.
            containerView.findViewById<ImageView>(AppResources.ViewIds.axsETicketListItemBarcode).makeVisibleOrInvisible(showBarcode)
        }

        override fun bind(item: AXSTicket) {
            // Each branch sets its own text or image before calling show. show resets all three
            // views, so the layout recycled from an earlier ticket does not leak into this one.
            when (model.getTicketInfo(item).state) {
                ETicketsViewModel.State.Available -> {
                    containerView.findViewById<ImageView>(AppResources.ViewIds.axsETicketListItemBarcode).setImageBitmap(model.getTicketBarcode(item))
                    show(showBarcode = true)
                }
                ETicketsViewModel.State.Shared -> {
                    containerView.findViewById<TextView>(AppResources.ViewIds.axsETicketListItemMissingDescription).text = getString(AppResources.string.axs_e_tickets_detail_forwarded_format, item.forwardedTo?.firstName, item.forwardedTo?.email)
                    show(showMissingDescription = true)
                }
                ETicketsViewModel.State.Unavailable -> {
                    // In the US region the message says the ticket is unavailable, with no title.
                    // Elsewhere the will-call text is shown under the title.
                    val isUSRegion = order.region == LocalesRepository.RegionData.US
                    containerView.findViewById<TextView>(AppResources.ViewIds.axsETicketListItemMissingDescription).setText(if (isUSRegion) AppResources.string.axs_e_tickets_detail_unavailable else AppResources.string.axs_e_tickets_detail_will_call_info)
                    show(showMissingTitle = !isUSRegion, showMissingDescription = true)
                }
                ETicketsViewModel.State.Unknown -> {
                    containerView.findViewById<TextView>(AppResources.ViewIds.axsETicketListItemMissingDescription).setText(AppResources.string.axs_ticket_detail_unknown)
                    show(showMissingDescription = true)
                }
                ETicketsViewModel.State.DifferentMOD -> {
                    containerView.findViewById<TextView>(AppResources.ViewIds.axsETicketListItemMissingDescription).setText(AppResources.string.axs_e_tickets_detail_will_call_info)
                    // This shows the title and the description, without the barcode.
                    show(true, true, false)
                }
                ETicketsViewModel.State.Cancelled -> {
                    containerView.findViewById<TextView>(AppResources.ViewIds.axsETicketListItemMissingDescription).setText(AppResources.string.axs_e_tickets_detail_cancelled_order)
                    show(showMissingDescription = true)
                }
                // Refund and delayed delivery show a placeholder barcode image instead of the real
                // one, so the code area keeps its shape.
                ETicketsViewModel.State.RefundActivated, ETicketsViewModel.State.DeliveryDelayed -> {
                    containerView.findViewById<ImageView>(AppResources.ViewIds.axsETicketListItemBarcode).setImageResource(AppResources.drawable.axs_invalid_barcode)
                    show(showBarcode = true)
                }
                else -> {}
            }
        }
    }
}
