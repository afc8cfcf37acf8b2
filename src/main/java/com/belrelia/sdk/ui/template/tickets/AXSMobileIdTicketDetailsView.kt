/*
 * A custom view that shows a mobile-ID ticket's details: a barcode pager with a page indicator, a
 * header with ticket count and user name, sell, transfer, donate, refund and FAQ controls, and a
 * list of tickets that each have a seat-barcode section. Callers set callbacks and message
 * handlers through chained setters, then call one of the init overloads, then show; show throws if
 * neither init ran first. Data moves in a loop: the refund helper's state is pushed into the
 * model, and the model's state drives visibility and enabled flags. Order-history reloads from the
 * app model refresh the ticket list, with a seat refresh tracked through the model's
 * seatBarcodeReloadingTarget.
 */
package com.belrelia.sdk.ui.template.tickets

import android.app.AlertDialog
import android.content.Context
import android.graphics.PorterDuff
import android.text.SpannableString
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belrelia.sdk.core.models.AXSOrder
import com.belrelia.sdk.core.models.AXSTicket
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.data.Services
import com.belrelia.sdk.ui.base.data.models.AppViewModel
import com.belrelia.sdk.ui.base.utils.getViewModel
import com.belrelia.sdk.ui.base.utils.observe
import com.belrelia.sdk.ui.base.utils.adapters.SimpleRecyclerViewAdapter
import com.belrelia.sdk.ui.base.utils.ext.getQuantityString
import com.belrelia.sdk.ui.base.utils.ext.getThemeColor
import com.belrelia.sdk.ui.base.utils.ext.inflate
import com.belrelia.sdk.ui.base.utils.ext.makeVisible
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrGone
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrInvisible
import com.belrelia.sdk.ui.base.utils.ext.setDrawableTint
import com.belrelia.sdk.ui.base.utils.ext.setHtmlText
import com.belrelia.sdk.ui.base.utils.widgets.DoubleTextLayout
import com.belrelia.sdk.ui.base.utils.widgets.RecyclerViewPagerIndicator
import com.belrelia.sdk.ui.content.tickets.details.Details
import com.belrelia.sdk.ui.content.tickets.details.base.SdkMessageHandler
import com.belrelia.sdk.ui.content.tickets.details.base.TicketDetailsHelper
import com.belrelia.sdk.ui.content.tickets.details.base.TicketViewHolder
import com.belrelia.sdk.ui.content.tickets.details.mobileid.MobileIdViewModel
import com.belrelia.sdk.ui.data.DateFormatStyle
import com.belrelia.sdk.ui.data.dateFormatter
import com.belrelia.sdk.ui.template.AXSBanner
import com.belrelia.sdk.ui.template.AXSFlashUserInfo
import com.belrelia.sdk.ui.template.mobileid.AXSMobileIdView

import java.text.DateFormat
import java.util.Locale

/**
 * # AXSMobileIdTicketDetailsView
 *
 * Handles data displaying and related actions for Mobile-Id ticket details
 *
 * @see AXSBaseComponentView
 * @see Details
 * @see SdkMessageHandler
 */
class AXSMobileIdTicketDetailsView: AXSBaseComponentView<MobileIdViewModel> {

    /**
     * Reports MobileIdViewModel as the model type to the base view.
     */
    override val modelClass = MobileIdViewModel::class

    /**
     * Set by the activity overload of init; show uses it to init the barcode view only when
     * fragment is null.
     */
    private var activity: AppCompatActivity? = null

    /**
     * Set by the fragment overload of init; show checks it before activity, so it wins if both
     * were set.
     */
    private var fragment: Fragment? = null

    /**
     * Assigned only in the init overloads; show, flush and updateSeatBarcode read it, so calling
     * them before init throws UninitializedPropertyAccessException.
     */
    private lateinit var appModel: AppViewModel

    /**
     * Only handed to the refund helper in show; no other code here shows messages through it.
     */
    private var ticketStatusMessageHandler: SdkMessageHandler? = null

    /**
     * Shows barcode reload failures and order-history reload failures, and is also handed to the
     * refund helper; a null handler just skips those messages.
     */
    private var generalMessageHandler: SdkMessageHandler? = null
    /**
     * The navigation and refund-loading callbacks are handed to other objects when show runs, so
     * replacing them after show does not reach those objects.
     */
    private var onNavigateToDonationsPage: ((order: AXSOrder) -> Unit)? = null
    private var onNavigateToWebPage: ((url: String) -> Unit)? = null
    private var onRefundLoadingStateChanged: ((loading: Boolean) -> Unit)? = null
    /**
     * Sell and transfer callbacks are read inside the click listeners, so a value set after show
     * is still used on the next click.
     */
    private var onSellClick: ((order: AXSOrder) -> Unit)? = null
    private var onTransferClick: ((order: AXSOrder) -> Unit)? = null

    /**
     * Defaults to true and is read once, when show configures the barcode view.
     */
    private var covidPromptEnabled: Boolean = true

    /**
     * Formats the sell and transfer start dates in applyState.
     */
    private val dateFormatter: DateFormat = Services.dateFormatter(DateFormatStyle.Medium)

    /**
     * Sets 'onNavigateToDonationsPage' callback
     * @param listener callback to be invoked to navigate to Donation page
     * @return this view
     */
    fun onNavigateToDonationsPage(listener: (order: AXSOrder) -> Unit): AXSMobileIdTicketDetailsView {
        // Passed to the refund helper in show, so it must be set before show to take effect.
        onNavigateToDonationsPage = listener
        return this
    }

    /**
     * Sets 'onNavigateToWebPage' callback
     * @param listener callback to be invoked to navigate to a web page
     * @return this view
     */
    fun onNavigateToWebPage(listener: (url: String) -> Unit): AXSMobileIdTicketDetailsView {
        // Captured by the TicketDetailsHelper and the barcode view in show; a later call does not
        // rewire them.
        this.onNavigateToWebPage = listener
        return this
    }

    /**
     * Sets 'onSellClick' callback
     * @param onSellClick callback to be invoked when the sell action is chosen
     * @return this view
     */
    fun onSellClick(onSellClick: ((order: AXSOrder) -> Unit)?): AXSMobileIdTicketDetailsView {
        // A null value is allowed; clicking Sell then does nothing after any confirmation dialog.
        this.onSellClick = onSellClick
        return this
    }

    /**
     * Sets 'onTransferClick' callback
     * @param onTransferClick callback to be invoked when the transfer action is chosen
     * @return this view
     */
    fun onTransferClick(onTransferClick: ((order: AXSOrder) -> Unit)?): AXSMobileIdTicketDetailsView {
        this.onTransferClick = onTransferClick
        return this
    }

    /**
     * Sets 'ticketStatusMessageHandler'. ([SdkMessageHandler]) Type of messages handler
     * which handles ticket status related message
     * @param handler the messages handler, or null
     * @return this view
     */
    fun setTicketStatusMessageHandler(handler: SdkMessageHandler?): AXSMobileIdTicketDetailsView {
        ticketStatusMessageHandler = handler
        return this
    }

    /**
     * Sets 'generalMessageHandler'. ([SdkMessageHandler]) Type of messages handler
     * which handles non ticket status messages
     * @param handler the messages handler, or null
     * @return this view
     */
    fun setGeneralMessageHandler(handler: SdkMessageHandler?): AXSMobileIdTicketDetailsView {
        generalMessageHandler = handler
        return this
    }

    /**
     * Sets whether the COVID notice of the [AXSMobileIdView] is enabled
     * @param enabled: true - enabled, false - otherwise
     * @return this view
     */
    fun setCovidPromptEnabled(enabled: Boolean): AXSMobileIdTicketDetailsView {
        this.covidPromptEnabled = enabled
        return this
    }

    /**
     * Sets 'onRefundLoadingStateChanged' callback. Loading state changed to the loadingState value
     * @param onRefundLoadingStateChanges: Loading State (Boolean). True - loading is in progress, False - otherwise
     * @return this view
     */
    fun onRefundLoadingStateChanged(onRefundLoadingStateChanges: ((loading: Boolean) -> Unit)?): AXSMobileIdTicketDetailsView {
        // Passed to the refund helper in show, so it must be set before show.
        onRefundLoadingStateChanged = onRefundLoadingStateChanges
        return this
    }

    /**
     * Enables/disables lastRefreshedText visibility
     * @param enabled: true - enabled, false - otherwise
     * @return this view
     */
    fun lastRefreshedTextEnabled(enabled: Boolean): AXSMobileIdTicketDetailsView {
        // Unlike the other setters, this writes straight into the model instead of keeping a field
        // here.
        model.lastUpdatedTextEnabled = enabled
        return this
    }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        // Attaches the layout's children to this view, which is why every findViewById call below
        // searches this view's own hierarchy.
        context.inflate(R.layout.axs_widget_mobile_id_details, this, true)

        // Reads the control colour from XML attributes and the default style; the typed array must
        // be released once read.
        val ta = context.obtainStyledAttributes(
            attrs,
            R.styleable.AXSMobileIdTicketDetailsView, defStyleAttr, 0
        )

        // A result of 0 is treated as no colour set, so the default controls keep their layout
        // colours.
        ta.getColor(R.styleable.AXSMobileIdTicketDetailsView_axsUIControlColor, 0)
            .takeIf { it != 0 }
            ?.let { color ->
                findViewById<TextView>(R.id.axsUserMobileIdLastUpdated).setTextColor(color)
                findViewById<ImageView>(R.id.axsMobileIdRefundRequestBtnArrow)
                    .setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                findViewById<ImageView>(R.id.axsMobileIdFAQsArrow)
                    .setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                // Redraws the view so the new text colour and filters show at once.
                invalidate()
            }

        // Returns the typed array to the system; it must not be read after this.
        ta.recycle()
    }

    /**
     * Binds the model through the base view, keeps the activity for show, and gets the
     * AppViewModel from the activity.
     */
    fun init(activity: AppCompatActivity, model: MobileIdViewModel): AXSMobileIdTicketDetailsView {
        initActivity(activity, model)
        this.activity = activity

        appModel = activity.getViewModel(AppViewModel::class)

        return this
    }

    /**
     * Uses the fragment's host activity for the AppViewModel; fragment.activity!! throws if the
     * fragment is not attached to an activity.
     */
    fun init(fragment: Fragment, model: MobileIdViewModel): AXSMobileIdTicketDetailsView {
        initFragment(fragment, model)
        this.fragment = fragment

        appModel = fragment.activity!!.getViewModel(AppViewModel::class)

        return this
    }

    /**
     * Applies the given [MobileIdViewModel.State] to the views.
     */
    private fun applyState(state: MobileIdViewModel.State) {
        // Each string is null when there is no start date or the formatted text is blank, and
        // otherwise is upper-cased in the default locale. A non-null value disables the matching
        // button below and fills its secondary text.
        val sellFutureDateStr = state.sellStartDate?.format(dateFormatter)?.uppercase(Locale.getDefault())?.takeIf { !it.isBlank() }
        val transferFutureDateStr = state.transferStartDate?.format(dateFormatter)?.uppercase(Locale.getDefault())?.takeIf { !it.isBlank() }

        findViewById<DoubleTextLayout>(R.id.axsUserMobileIdTransfer)
            .makeVisibleOrGone(state.transferBtnVisible)

        findViewById<DoubleTextLayout>(R.id.axsUserMobileIdSell)
            .makeVisibleOrGone(state.sellBtnVisible)

        findViewById<Group>(R.id.axsUserMobileIdDonateGroup)
            .makeVisibleOrGone(state.donateAvailable)

        findViewById<TextView>(R.id.axsMobileIdRefundDeadline)
            .makeVisibleOrGone(state.isRefundDeadlineSupported)

        findViewById<Group>(R.id.axsMobileIdRefundGroup)
            .makeVisibleOrGone(state.refundAvailable)

        findViewById<TextView>(R.id.axsMobileIdFAQs)
            .makeVisibleOrGone(state.isTicketFAQEnabled)

        // The last-updated text is shown only when lastUpdatedIn is non-null; its text is replaced
        // only in that case, so a hidden view keeps the old text.
        findViewById<TextView>(R.id.axsUserMobileIdLastUpdated)
            .makeVisibleOrGone(state.lastUpdatedIn != null)

        state.lastUpdatedIn?.let { value ->
            findViewById<TextView>(R.id.axsUserMobileIdLastUpdated).setHtmlText(
                Details.lastUpdateDescription(
                    value,
                    context
                )
            )
        }

        // The apply block returns the same layout, so setSecondaryText is chained on it. For
        // example, with a sell start date the button is disabled and shows the formatted date;
        // with none it is enabled and its secondary text is set to null.
        findViewById<DoubleTextLayout>(R.id.axsUserMobileIdSell).apply {
            isEnabled = sellFutureDateStr == null
        }.setSecondaryText(
            sellFutureDateStr?.let {
                context.getString(
                    R.string.axs_ticket_detail_future_sell_transfer_format,
                    sellFutureDateStr
                )
            }
        )

        findViewById<DoubleTextLayout>(R.id.axsUserMobileIdTransfer).apply {
            isEnabled = transferFutureDateStr == null
        }.setSecondaryText(
            transferFutureDateStr?.let {
                context.getString(
                    R.string.axs_ticket_detail_future_sell_transfer_format,
                    transferFutureDateStr
                )
            }
        )
    }

    /**
     * Handed to the refund helper as a callback; the nullable lookup makes it a no-op if the
     * barcode view is absent.
     */
    private fun disableBarcode() {
        val mobileIdView: AXSMobileIdView? = this.findViewById(R.id.axsUserMobileIdBarcode)
        mobileIdView?.setFakeBarcodeEnabled(true)
    }

    /**
     * Updates [RecyclerView] indicator for mobile-id codes.
     * @param pageCount the new page count.
     * @return the [RecyclerViewPagerIndicator].
     */
    private fun updateIndicator(pageCount: Int): RecyclerViewPagerIndicator {
        // Hides the indicator unless there is more than one page: a count of 1 hides it, 3 shows
        // it.
        val indicator = findViewById<RecyclerViewPagerIndicator>(R.id.axsUserMobileIdPagerIndicator)
        indicator.makeVisibleOrGone(pageCount > 1)
        return indicator
    }

    private fun updateSeatBarcode(it: AXSTicket) {
        // The target must be set before the reload starts, because the order-history observer in
        // show acts only when a target is present and then clears it.
        model.seatBarcodeReloadingTarget = it
        appModel.reloadOrderHistory(false)
    }

    /**
     * Flushes the model's tickets with the current order history.
     */
    fun flush() {
        // Rebuilds the model's tickets from the app model's current order history; it needs init
        // to have run first.
        model.flushTickets(appModel.orderHistory)
    }

    override fun show() {
        super.show()
        // A new helper is built on each show call with the web-page callback as it stands at that
        // moment.
        val detailsHelper = TicketDetailsHelper(context, model, onNavigateToWebPage)

        context.getThemeColor(R.attr.axsOnSpecialColor).let { themeColor ->
            findViewById<TextView>(R.id.axsMobileIdRefundRequestBtn).setDrawableTint(themeColor)
            findViewById<TextView>(R.id.axsMobileIdFAQs).setDrawableTint(themeColor)
        }

        findViewById<ImageView>(R.id.axsMobileIdFAQsArrow)
            .makeVisibleOrGone(model.isTicketFAQEnabled)

        // The barcode view must be initialised with the same host as this view before its
        // listeners are set below.
        if (fragment != null) {
            findViewById<AXSMobileIdView>(R.id.axsUserMobileIdBarcode).init(fragment!!)
        } else if (activity != null) {
            findViewById<AXSMobileIdView>(R.id.axsUserMobileIdBarcode).init(activity!!)
        } else {
            throw RuntimeException("Not initialized")
        }

        // The refresh listener keeps the indicator in line with the barcode count. The reload
        // listener gets a success flag: false shows a dismissible warning and true hides the
        // general message.
        val barcodesView = findViewById<AXSMobileIdView>(R.id.axsUserMobileIdBarcode)
            .setOnRefreshListener { mobileIdView ->
                updateIndicator(mobileIdView.itemsCount)
            }
            .setOnReloadListener {
                if (!it) {
                    generalMessageHandler?.show(
                        SdkMessageHandler.MessageConfig(
                            SdkMessageHandler.MessageType.fromBannerType(AXSBanner.Type.Warning),
                            SpannableString(
                                context.getString(R.string.axs_ticket_detail_mobile_id_refresh_error)
                            ),
                            isDismissibleClick = true
                        )
                    )
                } else generalMessageHandler?.hide()
            }
            .setCovidNoticeEnabled(covidPromptEnabled)
            .onNavigateToWebPage(onNavigateToWebPage)

        // Copied to a local so the non-null check in takeIf covers the mobileId!! below.
        val mobileId = model.order.mobileId

        // Runs only when both memberId and mobileId are present. It shows a single code, sets the
        // barcode flag from isRefundActivated, and hides the indicator by passing a count of 1.
        model.order.memberId?.takeIf { mobileId != null }?.let {
            barcodesView.showOnly(it, mobileId!!, model.regionId)
            barcodesView.setFakeBarcodeEnabled(model.isRefundActivated)
            updateIndicator(1)
        }

        // Called whether or not the single-code branch above ran.
        barcodesView.show()

        // Links the indicator to the barcode pager; each dot's activated state follows whether its
        // page is the active one.
        findViewById<RecyclerViewPagerIndicator>(R.id.axsUserMobileIdPagerIndicator).bind(
            findViewById<AXSMobileIdView>(R.id.axsUserMobileIdBarcode).barcodesViewPager,
            R.layout.axs_indicator_light
        ) { indicator, _, active ->
            indicator.isActivated = active
        }

        // The ticket count is passed twice: once to pick the plural form and once as the format
        // argument. For example, with 3 available tickets both are 3.
        findViewById<AXSFlashUserInfo>(R.id.axsUserMobileIdHeader).init(
            model.availableTickets.size.let {
                context.getQuantityString(
                    R.plurals.axs_mobile_id_tickets_count_format,
                    it,
                    it
                )
            },
            context.getString(
                R.string.axs_ticket_detail_username_format,
                model.userProfile?.firstName,
                model.userProfile?.lastName
            ),
            model.userImage
        ) {
            // Tapping the header opens an information dialog that closes on its only button.
            AlertDialog.Builder(context, R.style.Axs_Theme_Light_AlertDialog)
                .setTitle(R.string.axs_mobile_id_about_title)
                .setMessage(R.string.axs_mobile_id_about_content)
                .setPositiveButton(
                    R.string.axs_mobile_id_about_btn_ok
                ) { dialog, _ -> dialog.dismiss() }
                .show()
        }

        // The model's order is read at click time.
        findViewById<DoubleTextLayout>(R.id.axsUserMobileIdTransfer)
            .setOnClickListener {
                onTransferClick?.invoke(model.order)
            }

        findViewById<DoubleTextLayout>(R.id.axsUserMobileIdSell)
            .setOnClickListener {
                // When a bank account is required, a confirmation dialog that cannot be cancelled
                // comes first, and onSellClick runs only on confirm. Otherwise it runs at once.
                if (model.bankAccountRequired) {
                    AlertDialog.Builder(context, R.style.Axs_Theme_Light_AlertDialog)
                        .setTitle(context.getString(R.string.axs_ticket_detail_sell_alert_msg_title))
                        .setMessage(context.getString(R.string.axs_ticket_detail_sell_alert_msg))
                        .setCancelable(false)
                        .setPositiveButton(context.getString(R.string.axs_ticket_detail_sell_alert_confirm)) { _, _ ->
                            onSellClick?.invoke(
                                model.order
                            )
                        }
                        .setNegativeButton(
                            context.getString(R.string.axs_ticket_detail_sell_alert_cancel)
                        ) { dialog, _ -> dialog.dismiss() }
                        .show()
                } else {
                    onSellClick?.invoke(model.order)
                }
            }

        // The list starts from availableTickets at show time, and the order-history observer below
        // updates it.
        val listAdapter = SimpleRecyclerViewAdapter(
            model.availableTickets,
            { id.hashCode().toLong() },
            { parent ->
                MobileIdTicketViewHolder(
                    parent,
                    context,
                    model.order
                )
            }
        )
        findViewById<RecyclerView>(R.id.axsMobileIdContentList).adapter = listAdapter
        findViewById<RecyclerView>(R.id.axsMobileIdContentList).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        // Hands the refund, donate and FAQ views, both handlers and the callbacks to the helper;
        // disableBarcode is passed so the helper can switch the barcode view's flag.
        detailsHelper.setupRefund(
            findViewById(R.id.axsMobileIdRefundDeadline),
            findViewById(R.id.axsMobileIdRefundRequestBtn),
            findViewById(R.id.axsUserMobileIdDonate),
            findViewById(R.id.axsMobileIdFAQs),
            generalMessageHandler,
            ticketStatusMessageHandler,
            onNavigateToDonationsPage,
            this::disableBarcode,
            onRefundLoadingStateChanged
        )

        // The helper's state reaches the views only in two steps: it is written into the model,
        // and the model's state observer then calls applyState.
        detailsHelper.state.observe(this) {
            model.setState(it)
        }

        model.state.observe(this) {
            applyState(it)
        }

        // Acts on a seat refresh only once loading has finished and a target is set. It rebuilds
        // the tickets, clears the target and finds the refreshed ticket by id. The target is saved
        // before clearing so the retry action can request the same ticket again.
        appModel.orderHistoryTask.observe(this) {
            if (!it.isLoading && model.seatBarcodeReloadingTarget != null) {
                val seatReloadItem = model.seatBarcodeReloadingTarget

                model.flushTickets(appModel.orderHistory)
                model.seatBarcodeReloadingTarget = null
                val item = model.availableTickets.firstOrNull { ticket ->
                    ticket.id == seatReloadItem?.id
                }

                // A null result means the reload failed, so a warning with a reload action is
                // shown. The action calls updateSeatBarcode, which sets the target again.
                if (it.data == null) {
                    generalMessageHandler?.show(
                        SdkMessageHandler.MessageConfig(
                            SdkMessageHandler.MessageType.fromBannerType(AXSBanner.Type.Warning),
                            SpannableString(
                                context.getString(
                                    R.string.axs_app_unknown_error_action_retry
                                )
                            ),
                            actionLabel = context.getString(R.string.axs_app_error_reload),
                            onAction = {
                                seatReloadItem?.let {
                                    updateSeatBarcode(it)
                                }
                            }
                        )
                    )
                } else if (item?.flashBarcode == null || item.lastScannedDate.date == null) {
                    // Seat locator update failed: show dialog
                    AlertDialog.Builder(
                        context,
                        R.style.Axs_Theme_Light_AlertDialog
                    )
                        .setTitle(R.string.axs_mobile_id_seat_locator_update_dialog_title)
                        .setMessage(R.string.axs_mobile_id_seat_locator_update_dialog_error)
                        .setPositiveButton(
                            R.string.axs_mobile_id_seat_locator_update_dialog_btn
                        ) { dialog, _ -> dialog.dismiss() }
                        .show()
                }
            }

            // Runs on every emission, including while loading, so rows rebind and show the
            // progress state during a reload.
            listAdapter.setData(model.availableTickets)
            listAdapter.notifyDataSetChanged()
        }
    }

    /**
     * An inner class, so that rows can use the outer view's model, appModel and updateSeatBarcode.
     */
    private inner class MobileIdTicketViewHolder(
        parent: ViewGroup,
        context: Context,
        order: AXSOrder
    ) : TicketViewHolder(parent, R.layout.axs_tickets_mobile_id_item, context, order) {

        init {
            // Does nothing if the row has no item yet. Otherwise it starts a reload when the model
            // says the seat barcode needs an update, or just redraws the row.
            itemView.findViewById<Button>(R.id.axsTicketDetailsItemDigitalSeatShowBtn).setOnClickListener {
                itemData?.let { item ->
                    if (model.isSeatBarcodeNeedUpdate(item)) {
                        this@AXSMobileIdTicketDetailsView.updateSeatBarcode(item)
                    } else {
                        displaySeatBarcode(item)
                    }
                }
            }

            // The seat section is always shown for this row type; its parts are toggled in
            // displaySeatBarcode.
            itemView.findViewById<ConstraintLayout>(R.id.axsTicketDetailsItemDigitalSeatGroup).makeVisible()
        }

        /**
         * Works out the row's state from the model and the reload task. For example, an unscanned
         * ticket that is the reload target while loading shows the title and the progress spinner
         * and hides the button. While another seat reloads, the button stays visible but disabled.
         * This row is matched by equality here, while the observer matches by id.
         */
        private fun displaySeatBarcode(it: AXSTicket) {
            val isSeatBarcodeScanned = model.isSeatBarcodeScanned(it)
            val isSeatBarcodeAvailable = model.isSeatBarcodeAvailable
            val isReloadInProgress = appModel.orderHistoryTask.isLoading
            val isAnyReloadingSeat = isReloadInProgress && model.seatBarcodeReloadingTarget != null
            val isReloadingThisSeat = isAnyReloadingSeat && model.seatBarcodeReloadingTarget == it

            itemView.findViewById<TextView>(R.id.axsTicketDetailsItemDigitalSeatTitle)
                .makeVisibleOrGone(!isSeatBarcodeScanned)

            // Invisible rather than gone, so the button and the progress spinner keep the same
            // space when they swap.
            itemView.findViewById<Button>(R.id.axsTicketDetailsItemDigitalSeatShowBtn)
                .makeVisibleOrInvisible(!isSeatBarcodeScanned && !isReloadingThisSeat)

            itemView.findViewById<FrameLayout>(R.id.axsTicketDetailsItemDigitalSeatProgress)
                .makeVisibleOrInvisible(!isSeatBarcodeScanned && isReloadingThisSeat)

            itemView.findViewById<ImageView>(R.id.axsTicketDetailsItemDigitalSeatBarcode)
                .makeVisibleOrGone(isSeatBarcodeScanned)

            itemView.findViewById<TextView>(R.id.axsTicketDetailsItemDigitalSeatBarcodeDescription)
                .makeVisibleOrGone(isSeatBarcodeScanned)

            itemView.findViewById<TextView>(R.id.axsTicketDetailsItemDigitalSeatTitle).setText(
                if (isSeatBarcodeAvailable) R.string.axs_mobile_id_seat_id_enabled_description
                else R.string.axs_mobile_id_seat_id_disabled_description
            )

            itemView.findViewById<Button>(R.id.axsTicketDetailsItemDigitalSeatShowBtn).apply {
                isEnabled = isSeatBarcodeAvailable && !isAnyReloadingSeat
            }

            // The bitmap is cleared when not scanned, so a reused row does not keep showing the
            // barcode of a ticket it showed before.
            itemView.findViewById<ImageView>(R.id.axsTicketDetailsItemDigitalSeatBarcode)
                .setImageBitmap(if (isSeatBarcodeScanned) model.getSeatBarcode(it) else null)

            // Set on every bind, even though the view is hidden when the seat barcode is not
            // scanned.
            itemView.findViewById<TextView>(R.id.axsTicketDetailsItemDigitalSeatBarcodeDescription).text = it.flashBarcode
        }

        /**
         * Lets the base holder bind the item first, then applies the seat-barcode state, so each
         * rebind from notifyDataSetChanged updates the row.
         */
        override fun bind(item: AXSTicket) {
            super.bind(item)
            displaySeatBarcode(item)
        }
    }
}
