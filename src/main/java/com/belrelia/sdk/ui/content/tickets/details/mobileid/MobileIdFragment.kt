/*
 * Shows a mobile-ID ticket order in a full-screen fragment built on TicketDetailsBaseFragment. It
 * fills one shared content container with either a livestream layout or a tickets layout. Each of
 * the two init methods first runs the base version, then inflates its layout into that container
 * and wires buttons to navigation actions. All state comes from one MobileIdViewModel, which is
 * also exposed as the base view model and as the source of the order.
 */
package com.belrelia.sdk.ui.content.tickets.details.mobileid

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.belrelia.sdk.core.models.AXSOrder
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.utils.getNavController
import com.belrelia.sdk.ui.base.utils.getViewModel
import com.belrelia.sdk.ui.base.utils.ext.getQuantityString
import com.belrelia.sdk.ui.base.utils.ext.inflate
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrGone
import com.belrelia.sdk.ui.base.utils.widgets.BottomSheetNestedScrollView
import com.belrelia.sdk.ui.base.utils.widgets.FormConstraintCardView
import com.belrelia.sdk.ui.base.utils.widgets.LinkTextView
import com.belrelia.sdk.ui.content.other.WebPageViewModel
import com.belrelia.sdk.ui.content.tickets.details.base.BannerMessageHandler
import com.belrelia.sdk.ui.content.tickets.details.base.TicketDetailsBaseFragment
import com.belrelia.sdk.ui.content.tickets.details.base.TicketDetailsBaseViewModel
import com.belrelia.sdk.ui.content.tickets.details.donations.DonationsViewModel
import com.belrelia.sdk.ui.content.tickets.sell.SellTicketsViewModel
import com.belrelia.sdk.ui.content.tickets.transfer.TransferFlashTicketsViewModel
import com.belrelia.sdk.ui.template.AXSBanner
import com.belrelia.sdk.ui.template.AXSFlashUserInfo
import com.belrelia.sdk.ui.template.tickets.AXSMobileIdTicketDetailsView

internal class MobileIdFragment : TicketDetailsBaseFragment() {

    /**
     * Fetched lazily on first use instead of at construction, so order, viewModel and both modes
     * all read this one instance.
     */
    private val model by lazy { getViewModel(MobileIdViewModel::class) }

    /**
     * Looked up again on every read through requireView, so it only works while the fragment's
     * view exists; both modes inflate their content into it.
     */
    private val contentContainer: ViewGroup get() = requireView().findViewById<BottomSheetNestedScrollView>(R.id.axsMobileIdContentContainer)

    /**
     * Settings are given in the constructor so they are already set before the base fragment uses
     * the layout: bottom and top bars hidden, translucent status bar and toolbar, and the secure
     * flag on.
     */
    init {
        configureFragment {
            layout = R.layout.axs_tickets_mobile_id_fragment
            isBotBarVisible = false
            isToolbarVisible = false
            isTranslucentStatusBar = true
            isTranslucentToolbar = true
            isSecure = true
        }
    }

    override val bottomSheetView: View get() = requireView().findViewById<FrameLayout>(R.id.axsMobileIdBottomSheet)

    /**
     * Built fresh on every read from the front card, back card, flip-back image, back-side link
     * text and the web page navigation action.
     */
    override val flipData: FlipData
        get() {
            return FlipData(
                requireView().findViewById<FormConstraintCardView>(R.id.axsMobileIdContent),
                requireView().findViewById<FormConstraintCardView>(R.id.axsMobileIdContentBack),
                requireView().findViewById<ImageView>(R.id.axsMobileIdContentFlipBack),
                requireView().findViewById<LinkTextView>(R.id.axsMobileIdContentBackContent),
                R.id.action_axs_mobile_id_to_web_page
            )
        }

    override val order: AXSOrder get() = model.order

    override val viewModel: TicketDetailsBaseViewModel get() = model

    @SuppressLint("StringFormatMatches")
    override fun initLivestreamMode(data: LivestreamData) {
        super.initLivestreamMode(data)

        inflate(R.layout.axs_tickets_mobile_id_content_livestream, contentContainer, true)

        // The available-ticket count is both the plural selector and the format argument, so three
        // tickets picks the plural form with 3 filled in. The name parts come through a nullable
        // profile, so either may be null.
        requireView().findViewById<AXSFlashUserInfo>(R.id.axsMobileIdLivestreamUserInfo).init(
            scrollText = context!!.getQuantityString(R.plurals.axs_mobile_id_tickets_count_format, model.availableTickets.size, model.availableTickets.size),
            username = context!!.getString(
                R.string.axs_ticket_detail_username_format,
                model.userProfile?.firstName,
                model.userProfile?.lastName
            ),
            userImage = model.userImage,
            onInfoClickListener = {
                AlertDialog.Builder(context!!)
                    .setTitle(R.string.axs_mobile_id_about_title)
                    .setMessage(R.string.axs_mobile_id_about_content)
                    .setPositiveButton(R.string.axs_mobile_id_about_btn_ok) { dialog, _ -> dialog.dismiss() }
                    .show()
            }
        )

        // Entering is offered only when the event has started and a URL exists; the click handler
        // below relies on this.
        requireView().findViewById<Button>(R.id.axsMobileIdLivestreamEnterBtn).makeVisibleOrGone(data.eventStarted && data.url != null)

        requireView().findViewById<TextView>(R.id.axsMobileIdLivestreamDescription).text = data.description

        // The button appears only when the model allows transfer, and the text appears only for a
        // positive count, so 0 hides it and 2 shows the plural text with 2.
        requireView().findViewById<Button>(R.id.axsMobileIdLivestreamTransferBtn).makeVisibleOrGone(model.canTransfer)
        requireView().findViewById<TextView>(R.id.axsMobileIdLivestreamTransferDescription).makeVisibleOrGone(model.transferCount > 0)
        requireView().findViewById<TextView>(R.id.axsMobileIdLivestreamTransferDescription).text =
            context!!.getQuantityString(R.plurals.axs_livestream_transfer_count_format, model.transferCount, model.transferCount)
        requireView().findViewById<Button>(R.id.axsMobileIdLivestreamTransferBtn).setOnClickListener {
            // Livestream mode passes the whole model order, while tickets mode passes whatever the
            // tickets view hands to its callback.
            getNavController().navigate(R.id.action_axs_mobile_id_to_transfer_flash_tickets, TransferFlashTicketsViewModel(model.order, model.onNotificationAction))
        }

        requireView().findViewById<Button>(R.id.axsMobileIdLivestreamEnterBtn).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW).setData(data.url))
        }
    }

    override fun initTicketsMode() {
        super.initTicketsMode()

        inflate(R.layout.axs_tickets_mobile_id_content_tickets, contentContainer, true)

        // The view is given this fragment and the model, then two banners: one for general
        // messages and one for order status messages. Last-refreshed text is turned on only in
        // upcoming mode. show() comes last, after every handler is set.
        requireView().findViewById<AXSMobileIdTicketDetailsView>(R.id.axsMobileIdTicketsView)
            .init(this, model)
            .setGeneralMessageHandler(BannerMessageHandler(requireView().findViewById<AXSBanner>(R.id.axsMobileIdBanner)))
            .setTicketStatusMessageHandler(BannerMessageHandler(requireView().findViewById<AXSBanner>(R.id.axsMobileIdOrderStatusBanner)))
            .lastRefreshedTextEnabled(isUpcomingMode)
            .onSellClick {
                // The value handed over by the tickets view goes into the sell screen, with the
                // model's notification action.
                getNavController().navigate(R.id.action_axs_mobile_id_to_sell_tickets, SellTicketsViewModel(it, model.onNotificationAction))
            }
            .onTransferClick {
                // Reuses the same transfer destination as livestream mode, but with the tickets
                // view's value instead of the full order.
                getNavController().navigate(R.id.action_axs_mobile_id_to_transfer_flash_tickets, TransferFlashTicketsViewModel(it, model.onNotificationAction))
            }
            .onRefundLoadingStateChanged {
                // Shows the fullscreen loader while a refund is loading
                requireView().findViewById<FrameLayout>(R.id.axsGlobalLoaderFullscreen).makeVisibleOrGone(it)
            }
            .onNavigateToWebPage {
                // Web pages open with an empty title and the user's session, like the links on the
                // card's back.
                getNavController().navigate(R.id.action_axs_mobile_id_to_web_page, WebPageViewModel(it, "", true))
            }
            .onNavigateToDonationsPage {
                // Uses the fragment's order and viewModel properties, which both resolve to the
                // lazily created model.
                getNavController().navigate(R.id.action_axs_mobile_id_to_donations, DonationsViewModel(order, viewModel.onNotificationAction))
            }
            .show()
    }
}
