/*
 * Lists the signed-in user's orders in two tabs, each a RecyclerView with a multi-type adapter
 * whose rows come from the view model's events and shared lists. After init(fragment), show builds
 * the adapters, wires the tabs and the banner observer, and then either asks the host, through the
 * reload provider, to read the orders or routes a signed-out user onward. The host reports loading
 * and results through updateOrderHistoryState, which fills both tabs or raises a failure notice
 * and may open the mobile ID panel. Notifications live in the view model and reach the banner
 * through its notificationsChanged signal.
 */
package com.belrelia.sdk.ui.template.tickets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.models.AXSOrder
import com.belrelia.sdk.core.models.AXSTicket
import com.belrelia.sdk.core.models.AXSTransferRecipient
import com.belrelia.sdk.core.models.OrderHistory
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.utils.adapters.MultiTypeRecyclerViewAdapter
import com.belrelia.sdk.ui.base.utils.adapters.SimpleViewHolder
import com.belrelia.sdk.ui.base.utils.adapters.ViewTypeHandler
import com.belrelia.sdk.ui.base.utils.ext.hasInternetConnection
import com.belrelia.sdk.ui.base.utils.ext.inflate
import com.belrelia.sdk.ui.base.utils.observe
import com.belrelia.sdk.ui.content.auth.base.AuthorizationState
import com.belrelia.sdk.ui.content.tickets.Tickets
import com.belrelia.sdk.ui.template.AXSBanner
import com.belrelia.sdk.ui.template.AXSOrderView
import com.belrelia.sdk.ui.template.mobileid.AXSMobileIdView
import com.google.android.material.tabs.TabLayout

/**
 * Your Tickets: the signed-in user's orders in two tabs (events, with the tickets sent to others, and
 * shared), a banner for the notifications, and the mobile ID barcodes for when the orders cannot be read.
 * A signed-out user is sent to sign in; when that sign-in is cancelled, the view is left.
 */
class AXSYourTicketsView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    AXSBaseComponentView<AXSYourTicketsViewModel>(context, attrs, defStyleAttr) {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Inflates the layout into this FrameLayout itself, so the findViewById calls in show and
     * later find its children.
     */
    init {
        context.inflate(R.layout.axs_widget_your_tickets, this, true)
    }

    override val modelClass = AXSYourTicketsViewModel::class

    var onNavigateToWebPage: ((String) -> Unit)? = null
    var onAvailableOrderClicked: ((AXSOrder) -> Unit)? = null
    var onSharedOrderClicked: ((AXSOrder) -> Unit)? = null
    var onTransferredOrderClicked: ((AXSOrder, Boolean, List<AXSTicket>, AXSTransferRecipient) -> Unit)? = null
    private var onSignedOut: (() -> Unit)? = null
    private var onNavigateUp: (() -> Unit)? = null
    /**
     * Called as (force, silent); while it is null, show and reloadOrderHistory ask for nothing.
     */
    private var reloadProvider: ((Boolean, Boolean) -> Unit)? = null
    /**
     * Read only when a load has ended without data.
     */
    private var barcodeOnFail = false
    /**
     * Needed by openMobileId to init the mobile ID view; set only by init.
     */
    private var host: Fragment? = null
    /**
     * Filled by show with the events tab and then the shared tab; this order must match the
     * RecyclerViews and the rows passed in updateOrderHistoryState.
     */
    private val tabs = ArrayList<TabData>()

    /** Where the sign-in that this view asks for reports how it ended. */
    val authState: MutableLiveData<AuthorizationState> get() = model.authState

    /**
     * Must run before show: it sets the lifecycle and the model, and the host that openMobileId
     * needs.
     */
    fun init(fragment: Fragment): AXSYourTicketsView = apply {
        initFragment(fragment)
        host = fragment
    }

    /** Whether the mobile ID barcodes open by themselves when the orders cannot be read. */
    fun showBarcodeOnFail(enabled: Boolean): AXSYourTicketsView = apply { barcodeOnFail = enabled }

    fun onSignedOut(listener: () -> Unit): AXSYourTicketsView = apply { onSignedOut = listener }

    fun onNavigateUp(listener: () -> Unit): AXSYourTicketsView = apply { onNavigateUp = listener }

    fun onNavigateToWebPage(listener: (url: String) -> Unit): AXSYourTicketsView = apply { onNavigateToWebPage = listener }

    fun onAvailableOrderClicked(listener: (AXSOrder) -> Unit): AXSYourTicketsView = apply { onAvailableOrderClicked = listener }

    fun onSharedOrderClicked(listener: (AXSOrder) -> Unit): AXSYourTicketsView = apply { onSharedOrderClicked = listener }

    fun onTransferredOrderClicked(listener: (order: AXSOrder, pending: Boolean, tickets: List<AXSTicket>, recipient: AXSTransferRecipient) -> Unit) =
        apply { onTransferredOrderClicked = listener }

    /** How the view asks for the orders to be read again: (force, silent). */
    fun setOrderHistoryReloadProvider(provider: (force: Boolean, silent: Boolean) -> Unit): AXSYourTicketsView = apply { reloadProvider = provider }

    override fun show() {
        super.show()
        // A null row stands for an empty events list and draws the no-events row; other rows pick
        // their holder by type, and rowId gives their ids.
        val events = MultiTypeRecyclerViewAdapter<Any?>(listOf(), { rowId(this) },
            ViewTypeHandler({ it == null }) { NoEventsTabHolder(it) },
            ViewTypeHandler({ it is AXSYourTicketsViewModel.AvailableOrderInfo }) { AvailableOrderListHolder(it, this) },
            ViewTypeHandler({ it is AXSYourTicketsViewModel.TransferredOrderInfo }) { TransferredOrderListHolder(it, this) })
        val shared = MultiTypeRecyclerViewAdapter(listOf(), SharedAdapterIdProvider,
            ViewTypeHandler(SharedAdapterIsNull) { NoEventsTabHolder(it) },
            ViewTypeHandler(SharedAdapterIsNotNull) { SharedOrderListHolder(it, this) })
        // Events first and shared second, matching the lists below, so zip pairs each RecyclerView
        // with its adapter and tab position i shows list i.
        tabs += TabData(R.string.axs_your_tickets_tab_events, events)
        tabs += TabData(R.string.axs_your_tickets_tab_shared, shared)
        val lists = listOf<RecyclerView>(findViewById(R.id.axsYourTicketsEvents), findViewById(R.id.axsYourTicketsShared))
        lists.zip(tabs).forEach { (list, tab) ->
            list.layoutManager = LinearLayoutManager(context)
            list.adapter = tab.adapter
        }
        // Only the events list gets row dividers, drawn under the rows that EventsTabDecorator
        // accepts.
        lists[0].addItemDecoration(RowDivider(EventsTabDecorator))
        findViewById<TabLayout>(R.id.axsYourTicketsTabs).apply {
            tabs.forEach { addTab(newTab().setText(it.titleId)) }
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                // Shows only the list whose index equals the selected tab's position and hides the
                // other.
                override fun onTabSelected(tab: TabLayout.Tab) = lists.forEachIndexed { i, list -> list.isVisible = i == tab.position }
                override fun onTabUnselected(tab: TabLayout.Tab) = Unit
                override fun onTabReselected(tab: TabLayout.Tab) = Unit
            })
        }
        // Hiding the panel also lets the next openMobileId set the mobile ID view up again.
        findViewById<View>(R.id.axsYourTicketsMobileIdClose).setOnClickListener { findViewById<View>(R.id.axsYourTicketsMobileIdPanel).isVisible = false }
        // Each notificationsChanged value is handed to ShowNotificationsAction, which holds this
        // view and the tabs.
        observe(model.notificationsChanged, this, ShowNotificationsAction(this, tabs))
        when {
            AXSSDK.user.isSignedIn -> {
                // Only an explicit false adds the notice; a missing profile or an unknown
                // verification state adds nothing.
                if (AXSSDK.user.getProfile()?.emailVerified == false) model.addNotification(Tickets.Notification.AccountVerificationRequired)
                // A first, unforced, non-silent read of the orders; with no provider set, nothing
                // is loaded.
                reloadProvider?.invoke(false, false)
            }
            // A signed-out user whose sign-in was cancelled leaves the view, in a posted task that
            // runs after show returns; any other signed-out user goes to the sign-out listener.
            model.authState.value == AuthorizationState.Cancelled -> post { onNavigateUp?.invoke() }
            else -> onSignedOut?.invoke()
        }
    }

    /** Shows that the orders are being read, and the orders once read; null when they could not be read. */
    fun updateOrderHistoryState(isLoading: Boolean, data: OrderHistory?) {
        // Results that arrive after sign-out are ignored, leaving the tabs as they were.
        if (!AXSSDK.user.isSignedIn) return
        findViewById<View>(R.id.axsYourTicketsProgress).isVisible = isLoading
        // Any data, even with no orders, clears both failure notices; each tab then gets at least
        // its single null row.
        if (data != null) {
            model.clearNotification(Tickets.Notification.OrderHistoryFailed)
            model.clearNotification(Tickets.Notification.NoInternet)
            // Pairs tab 0 with the events rows and tab 1 with the shared rows, the same order show
            // used.
            tabs.zip(listOf(model.events(data), model.shared(data))).forEach { (tab, rows) ->
                @Suppress("UNCHECKED_CAST")
                (tab.adapter as MultiTypeRecyclerViewAdapter<Any?>).setData(rows)
                tab.adapter.notifyDataSetChanged()
            }
        } else if (!isLoading) {
            // Only a finished load without data counts as a failure: the notice is no internet
            // when the device has no connection, and the history failure otherwise.
            model.addNotification(if (context.hasInternetConnection) Tickets.Notification.OrderHistoryFailed else Tickets.Notification.NoInternet)
            if (barcodeOnFail) openMobileId()
        }
    }

    /**
     * Adds the notice once; adding the same one again is ignored by the view model.
     */
    fun notify(notification: Tickets.Notification) = model.addNotification(notification)

    /** Shows the mobile ID barcodes over the tabs. */
    fun openMobileId() {
        val panel = findViewById<View>(R.id.axsYourTicketsMobileIdPanel)
        // Set up only while hidden, so repeated opens do not init and show it twice; host must
        // have come from init(fragment), or this throws.
        if (!panel.isVisible) findViewById<AXSMobileIdView>(R.id.axsYourTicketsMobileId).init(host!!).show()
        panel.isVisible = true
    }

    fun reloadOrderHistory() {
        // Forces a read, not silent, through the host's provider.
        reloadProvider?.invoke(true, false)
    }

    /** A banner for [notification]; a notification with an action and no button does the action when the banner is tapped. */
    data class NotificationData(
        val notification: Tickets.Notification,
        @StringRes val messageId: Int,
        val message: CharSequence? = null,
        val type: AXSBanner.Type = AXSBanner.Type.Success,
        @DrawableRes val iconId: Int? = null,
        @StringRes val buttonTextId: Int? = null,
        val isHideOnClick: Boolean = true,
        val isAutoHide: Boolean = false,
        val autoHideDuration: Long = AXSBanner.DEFAULT_AUTO_HIDE_MS,
        val onButtonClick: (() -> Unit)? = null,
        val onClick: ((AXSBanner) -> Unit)? = onButtonClick?.takeIf { buttonTextId == null }?.let { action -> { _: AXSBanner -> action() } }
    )

    /**
     * Pairs a tab's title with the adapter of its list.
     */
    class TabData(@StringRes val titleId: Int, val adapter: RecyclerView.Adapter<*>)

    /** The row of an empty tab: a tap asks the host app to show its offers. */
    class NoEventsTabHolder(parent: ViewGroup) : SimpleViewHolder<Nothing?>(R.layout.axs_widget_your_tickets_no_events, parent) {
        init {
            itemView.setOnClickListener(NoEventsTabClickListener(this))
        }
    }

    class AvailableOrderListHolder(parent: ViewGroup, val owner: AXSYourTicketsView) :
        SimpleViewHolder<AXSYourTicketsViewModel.AvailableOrderInfo?>(R.layout.axs_widget_your_tickets_order, parent) {
        init {
            itemView.setOnClickListener(AvailableOrderClickListener(this))
        }

        /**
         * Refunded and Donated both count; a null refund or any other status does not.
         */
        fun isRefunded(refund: AXSOrder.Refund?): Boolean = refund?.status == AXSOrder.Refund.Status.Refunded || refund?.status == AXSOrder.Refund.Status.Donated

        override fun bind(item: AXSYourTicketsViewModel.AvailableOrderInfo?) {
            super.bind(item)
            // A null item leaves the row as it was bound before; otherwise the count leaves out
            // transferred tickets, so 4 tickets with 1 transferred show 3.
            val order = item?.order ?: return
            (itemView as AXSOrderView).showOrder(order, order.tickets.count { it.status != AXSTicket.Status.Transferred },
                if (isRefunded(order.refund)) itemView.context.getString(R.string.axs_your_tickets_order_refunded) else null)
        }
    }

    class SharedOrderListHolder(parent: ViewGroup, val owner: AXSYourTicketsView) :
        SimpleViewHolder<AXSYourTicketsViewModel.AvailableOrderInfo?>(R.layout.axs_widget_your_tickets_order, parent) {
        init {
            itemView.setOnClickListener(SharedOrderClickListener(this))
        }

        override fun bind(item: AXSYourTicketsViewModel.AvailableOrderInfo?) {
            super.bind(item)
            val order = item?.order ?: return
            // Only Shared tickets count; their recipients' first names are de-duplicated and
            // joined, so tickets to A, A and B read "A, B", and a recipient without a first name
            // is left out.
            val shared = order.tickets.filter { it.status == AXSTicket.Status.Shared }
            (itemView as AXSOrderView).showOrder(order, shared.size, itemView.context.getString(R.string.axs_your_tickets_order_shared_format,
                shared.mapNotNull { it.forwardedTo?.firstName }.distinct().joinToString(", ")))
        }
    }

    class TransferredOrderListHolder(parent: ViewGroup, val owner: AXSYourTicketsView) :
        SimpleViewHolder<AXSYourTicketsViewModel.TransferredOrderInfo?>(R.layout.axs_widget_your_tickets_order, parent) {
        init {
            itemView.setOnClickListener(TransferredOrderClickListener(this))
        }

        override fun bind(item: AXSYourTicketsViewModel.TransferredOrderInfo?) {
            super.bind(item)
            // The label says pending or transferred according to item.pending, and names the
            // recipient by first name, or by email when that is null.
            item ?: return
            (itemView as AXSOrderView).showOrder(item.order, item.transferredTickets.size, itemView.context.getString(
                if (item.pending) R.string.axs_your_tickets_order_transfer_pending_format else R.string.axs_your_tickets_order_transferred_format,
                item.forwardedTo.firstName ?: item.forwardedTo.email))
        }
    }

    /** A line under each row that [draws] accepts. */
    private class RowDivider(private val draws: (Int, RecyclerView, RecyclerView.State) -> Boolean) : RecyclerView.ItemDecoration() {
        private val paint = Paint().apply { color = Color.LTGRAY }

        /**
         * Leaves one pixel below each accepted row so the divider has room; the position can be
         * RecyclerView.NO_POSITION while a row is leaving, and draws gets it as is.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) =
            outRect.set(0, 0, 0, if (draws(parent.getChildAdapterPosition(view), parent, state)) 1 else 0)

        /**
         * Draws that pixel line in the space left, from the row's left to right edge, just under
         * its bottom.
         */
        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) = parent.children
            .filter { draws(parent.getChildAdapterPosition(it), parent, state) }
            .forEach { canvas.drawRect(it.left.toFloat(), it.bottom.toFloat(), it.right.toFloat(), it.bottom + 1f, paint) }
    }

    private companion object {
        /**
         * AvailableOrderInfo rows use the order id's hash; transferred rows hash the order id
         * together with the recipient, so two recipients of one order get different ids; anything
         * else, such as the null empty row, is 0.
         */
        fun rowId(row: Any?): Long = when (row) {
            is AXSYourTicketsViewModel.AvailableOrderInfo -> row.order.id.hashCode()
            is AXSYourTicketsViewModel.TransferredOrderInfo -> (row.order.id + row.forwardedTo).hashCode()
            else -> 0
        }.toLong()

        /**
         * Fills one order row with the event, the ticket count and the state line, null for none.
         */
        fun AXSOrderView.showOrder(order: AXSOrder, count: Int, state: String?) {
            fromEvent(order.event)
            setTicketsCount(count)
            setTicketsState(state)
        }
    }
}
