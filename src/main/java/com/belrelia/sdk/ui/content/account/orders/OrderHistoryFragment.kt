/*
 * Displays the order history held by OrderHistoryViewModel as a vertical list with dividers, and
 * switches between a progress bar, an error group with a reload button, an empty-state layout and
 * that list. onViewCreated builds the adapter, wires the reload button and then observes
 * orderHistory. Each emitted state decides which of the four views is visible, and only when there
 * are orders does it replace the adapter's rows. OrderHistoryViewHolder renders one AXSOrder per
 * row with the fragment's medium-style date formatter.
 */
package com.belrelia.sdk.ui.content.account.orders

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belrelia.sdk.core.models.AXSOrder
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.data.Services
import com.belrelia.sdk.ui.base.template.BaseFragment
import com.belrelia.sdk.ui.base.utils.getViewModel
import com.belrelia.sdk.ui.base.utils.observe
import com.belrelia.sdk.ui.base.utils.adapters.SimpleRecyclerViewAdapter
import com.belrelia.sdk.ui.base.utils.adapters.SimpleViewHolder
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrGone
import com.belrelia.sdk.ui.data.DateFormatStyle
import com.belrelia.sdk.ui.data.dateFormatter
import java.text.DateFormat
import java.util.Locale

internal class OrderHistoryFragment : BaseFragment() {

    private val model: OrderHistoryViewModel by lazy {
        getViewModel(OrderHistoryViewModel::class, null)
    }

    /**
     * Created once per fragment and reached by every view holder through the inner class, so all
     * rows format dates the same way.
     */
    private val dateFormatter: DateFormat = Services.dateFormatter(DateFormatStyle.Medium)

    /**
     * Runs at construction, before onViewCreated, setting the layout, toolbar title, back icon and
     * a hidden bottom bar.
     */
    init {
        configureFragment {
            layout = R.layout.axs_account_order_history_fragment
            title = R.string.axs_my_account_order_history
            homeIcon = R.drawable.axs_ic_toolbar_back
            botBarVisible = false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Starts with an empty mutable list, and rows arrive only through setData in the observer
        // below.
        val orderHistoryAdapter = SimpleRecyclerViewAdapter(
            emptyList<AXSOrder>().toMutableList(),
            { id.hashCode().toLong() },
            ::OrderHistoryViewHolder
        )

        requireView().findViewById<RecyclerView>(R.id.axsOrderHistoryOrdersList).apply {
            adapter = orderHistoryAdapter
            layoutManager = LinearLayoutManager(this@OrderHistoryFragment.context, LinearLayoutManager.VERTICAL, false)
            addItemDecoration(
                DividerItemDecoration(
                    this@OrderHistoryFragment.context, DividerItemDecoration.VERTICAL
                )
            )
        }

        // Reload re-runs the same load the view model starts in its init, so a new loading state
        // flows back through orderHistory.
        requireView().findViewById<Button>(R.id.axsLoadableScreenReloadBtn).setOnClickListener {
            model.getSortedOrderHistory()
        }

        // Each state shows exactly one view. Loading shows the progress bar. Finished with null
        // data shows the error group, and finished with an empty list shows the no-orders layout.
        // Finished with at least one order shows the list. For example, isLoading=false with
        // data=[] hides the error group, shows no-orders and hides the list.
        model.orderHistory.observe(this) {
            val data: List<AXSOrder>? = it.data
            val hasData = !it.isLoading && !data.isNullOrEmpty()

            requireView().findViewById<ProgressBar>(R.id.axsLoadableScreenProgress).makeVisibleOrGone(it.isLoading)
            requireView().findViewById<Group>(R.id.axsLoadableScreenErrorGroup)
                .makeVisibleOrGone(!it.isLoading && data == null)
            requireView().findViewById<ConstraintLayout>(R.id.axsOrderHistoryNoOrders)
                .makeVisibleOrGone(!it.isLoading && data != null && data.isEmpty())
            requireView().findViewById<RecyclerView>(R.id.axsOrderHistoryOrdersList).makeVisibleOrGone(hasData)

            // Otherwise the adapter keeps its earlier rows while the list is hidden;
            // notifyDataSetChanged redraws every row because no finer change notice is sent here.
            if (hasData) {
                orderHistoryAdapter.setData(data!!)
                orderHistoryAdapter.notifyDataSetChanged()
            }
        }

    }

    inner class OrderHistoryViewHolder(parent: ViewGroup) : SimpleViewHolder<AXSOrder>(
        R.layout.axs_account_order_history_order_list_item, parent
    ) {
        override fun bind(item: AXSOrder) {
            super.bind(item)

            // If getItemData or its orderDate is null, the date part of the title becomes an empty
            // string.
            val eventStartDate = getItemData()?.orderDate
                ?.format(dateFormatter)

            val eventStartDateUpper = eventStartDate?.uppercase(Locale.getDefault()) ?: ""

            // Flash orders have the order-number title hidden and its text never set.
            val isFlash = (item.system == AXSOrder.System.Flash)

            containerView.findViewById<TextView>(R.id.axsListItemOrderHistoryTitle)
                .makeVisibleOrGone(!isFlash)
            if (!isFlash) {
                containerView.findViewById<TextView>(R.id.axsListItemOrderHistoryTitle).text = getString(
                    R.string.axs_order_history_order_number_date_format,
                    item.orderNumber, eventStartDateUpper
                )
            }

            val event = item.event

            // Visibility follows startDate.date, but the text is set either way from the formatted
            // startDate.
            containerView.findViewById<TextView>(R.id.axsListItemOrderHistoryEventDate)
                .makeVisibleOrGone(event.startDate.date != null)
            containerView.findViewById<TextView>(R.id.axsListItemOrderHistoryEventDate).text =
                event.startDate
                    .format(dateFormatter)
            containerView.findViewById<TextView>(R.id.axsListItemOrderHistoryEventTitle).text = event.title
            // With a city, the line combines venue title, city and state, using an empty string
            // when state is null; without a city, only the venue title is shown.
            containerView.findViewById<TextView>(R.id.axsListItemOrderHistoryVenueTitle).text = event.venue.city?.let {
                getString(
                    R.string.axs_order_history_venue_format,
                    event.venue.title, it, event.venue.state ?: ""
                )
            } ?: event.venue.title

        }
    }

}
