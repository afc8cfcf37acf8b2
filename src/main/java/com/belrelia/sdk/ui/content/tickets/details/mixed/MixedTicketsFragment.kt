/*
 * Shows an order whose tickets come in groups that are either available or listed, as a vertical
 * list with one row per group. The fragment takes the order and the grouped data from
 * MixedTicketsViewModel, fills the order header and hands the groups to a multi-type adapter,
 * which picks a holder by the group's subtype. Both holders share one row layout and a base bind
 * that fills section and row. Each subtype then styles the ticket count and status and chooses
 * where a tap goes, passing the order and the model's notification callback on to the next screen.
 */
package com.belrelia.sdk.ui.content.tickets.details.mixed

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belrelia.sdk.core.utils.sameBy
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.template.BaseFragment
import com.belrelia.sdk.ui.base.utils.getNavController
import com.belrelia.sdk.ui.base.utils.getViewModel
import com.belrelia.sdk.ui.base.utils.adapters.MultiTypeRecyclerViewAdapter
import com.belrelia.sdk.ui.base.utils.adapters.SimpleViewHolder
import com.belrelia.sdk.ui.base.utils.adapters.ViewTypeHandler
import com.belrelia.sdk.ui.base.utils.ext.makeInvisible
import com.belrelia.sdk.ui.base.utils.ext.makeVisible
import com.belrelia.sdk.ui.content.tickets.details.listed.ListingDetailsViewModel
import com.belrelia.sdk.ui.content.tickets.details.mobileid.MobileIdViewModel
import com.belrelia.sdk.ui.template.AXSOrderView

class MixedTicketsFragment : BaseFragment() {

	/**
	 * Lazy, so the view model is first looked up in onViewCreated, once the fragment has a view,
	 * not at construction.
	 */
	private val model by lazy { getViewModel(MixedTicketsViewModel::class, null) }

	//================================================================================
	// Main
	//================================================================================

	init {
		// Runs in the constructor, so layout, title and bar visibility are set before the base
		// fragment builds any view.
		configureFragment {
			setLayout(R.layout.axs_tickets_mixed_tickets_fragment)
			setTitle(R.string.axs_mixed_tickets_title)
			setHomeIcon(R.drawable.axs_ic_toolbar_back)
			setBotBarVisible(false)
			setToolbarVisible(true)
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// Fills the header from the event of the model's order.
		requireView().findViewById<AXSOrderView>(R.id.axsMixedTicketsOrder).fromEvent(model.order.event)
		// Each handler pairs a subtype check with a holder factory, so Available groups get
		// AvailableTicketsHolder and Listed groups get ListedTicketsHolder.
		requireView().findViewById<RecyclerView>(R.id.axsMixedTicketsList).adapter = MultiTypeRecyclerViewAdapter(model.data,
			{ hashCode().toLong() },
			ViewTypeHandler({ it is MixedTicketsViewModel.GroupedTicketsData.Available }, { AvailableTicketsHolder(it) }),
			ViewTypeHandler({ it is MixedTicketsViewModel.GroupedTicketsData.Listed }, { ListedTicketsHolder(it) }),
		)
		// Vertical and not reversed, so groups appear in the order of model.data.
		requireView().findViewById<RecyclerView>(R.id.axsMixedTicketsList).layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
		// Adds a divider line between rows.
		requireView().findViewById<RecyclerView>(R.id.axsMixedTicketsList).addItemDecoration(DividerItemDecoration(context, RecyclerView.VERTICAL))
	}

	//================================================================================
	// ViewHolders
	//================================================================================

	private abstract inner class TicketsHolder<Data : MixedTicketsViewModel.GroupedTicketsData>(parent: ViewGroup) : SimpleViewHolder<Data>(R.layout.axs_tickets_mixed_tickets_list_item, parent) {

		init {
			// item is nullable, so a tap on a holder that has never been bound does nothing.
			itemView.setOnClickListener { item?.let { onClick(it) } }
		}

		//================================================================================
		// Overrides
		//================================================================================

		override fun bind(item: Data) {
			super.bind(item)
			// If the group's tickets do not all share one section according to sameBy, a generic
			// multiple-sections label is shown. Otherwise the first ticket's section is shown, for
			// example "101" when every ticket is in section 101.
			containerView.findViewById<TextView>(R.id.axsMixedTicketsListItemSection).text = when {
				!item.tickets.sameBy { it.section } -> getString(R.string.axs_mixed_tickets_multiple_sections)
				else -> item.tickets[0].section
			}
			// Same rule for rows: two tickets in rows A and B show the multiple-rows label, while
			// all tickets in row A show "A".
			containerView.findViewById<TextView>(R.id.axsMixedTicketsListItemRow).text = when {
				!item.tickets.sameBy { it.row } -> getString(R.string.axs_mixed_tickets_multiple_rows)
				else -> item.tickets[0].row
			}
		}

		//================================================================================
		// Listeners
		//================================================================================

		abstract fun onClick(item: Data)
	}

	/**
	 * Row for tickets that are not listed. The count uses the plain style, and a tap opens the
	 * mobile ID screen for the whole order, whichever group was tapped.
	 */
	private inner class AvailableTicketsHolder(parent: ViewGroup) : TicketsHolder<MixedTicketsViewModel.GroupedTicketsData.Available>(parent) {

		//================================================================================
		// Overrides
		//================================================================================

		override fun bind(item: MixedTicketsViewModel.GroupedTicketsData.Available) {
			super.bind(item)
			// Each bind sets the visibility of both count views, so the row's style follows the
			// current group and not whatever an earlier bind left.
			containerView.findViewById<TextView>(R.id.axsMixedTicketsListItemTicketsCountPlain).makeVisible()
			containerView.findViewById<TextView>(R.id.axsMixedTicketsListItemTicketsCountOutline).makeInvisible()
			// The count is the group's ticket count, for example "3" for three tickets.
			containerView.findViewById<TextView>(R.id.axsMixedTicketsListItemTicketsCountPlain).text = "${item.tickets.size}"
			containerView.findViewById<TextView>(R.id.axsMixedTicketsListItemStatus).setText(R.string.axs_mixed_tickets_quantity)
		}

		//================================================================================
		// Listeners
		//================================================================================

		override fun onClick(item: MixedTicketsViewModel.GroupedTicketsData.Available) = getNavController().navigate(R.id.action_axs_mixed_tickets_to_mobile_id, MobileIdViewModel(model.order, model.onNotificationAction))
	}

	/**
	 * Row for a listing. A tap opens the listing details screen in Review mode for this group's
	 * listing, with every ticket of the group preselected by id.
	 */
	private inner class ListedTicketsHolder(parent: ViewGroup) : TicketsHolder<MixedTicketsViewModel.GroupedTicketsData.Listed>(parent) {

		//================================================================================
		// Overrides
		//================================================================================

		override fun bind(item: MixedTicketsViewModel.GroupedTicketsData.Listed) {
			super.bind(item)
			// This is the mirror of the available row: the outlined count is shown and the plain
			// count is hidden.
			containerView.findViewById<TextView>(R.id.axsMixedTicketsListItemTicketsCountPlain).makeInvisible()
			containerView.findViewById<TextView>(R.id.axsMixedTicketsListItemTicketsCountOutline).makeVisible()
			containerView.findViewById<TextView>(R.id.axsMixedTicketsListItemTicketsCountOutline).text = "${item.tickets.size}"
			// The status text uses the listed label instead of the quantity label.
			containerView.findViewById<TextView>(R.id.axsMixedTicketsListItemStatus).setText(R.string.axs_mixed_tickets_listed)
		}

		//================================================================================
		// Listeners
		//================================================================================

		override fun onClick(item: MixedTicketsViewModel.GroupedTicketsData.Listed) =
			getNavController().navigate(
				action = R.id.action_axs_mixed_tickets_to_listing_details,
				arg = ListingDetailsViewModel(
					mode = ListingDetailsViewModel.Mode.Review(
						order = model.order,
						listing = item.listing
					),
					tickets = item.tickets,
					selectedTicketsIds = item.tickets.map { it.id },
					onNotificationAction = model.onNotificationAction
				)
			)
	}
}
