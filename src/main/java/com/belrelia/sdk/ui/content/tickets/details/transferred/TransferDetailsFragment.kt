/*
 * Shows the details of a ticket transfer in one of two modes taken from TransferDetailsViewModel:
 * Preview, before the transfer is sent, or Review, for an existing transfer. onViewCreated fills
 * the event, recipient and ticket list from the view model once, then observes the view model's
 * loader for the rest of the screen's life. Each loader emission shows or hides the progress bar
 * and the action buttons. When the emission carries a result, it also opens a success or error
 * dialog. The Confirm button starts a transfer through the view model, and the Recall button is
 * handled by RecallClickListener.
 */
package com.belrelia.sdk.ui.content.tickets.details.transferred

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belrelia.sdk.core.models.AXSTicket
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.data.models.AppViewModel
import com.belrelia.sdk.ui.base.template.BaseFragment
import com.belrelia.sdk.ui.base.utils.adapters.HeaderFooterRecyclerViewAdapter
import com.belrelia.sdk.ui.base.utils.adapters.SimpleViewHolder
import com.belrelia.sdk.ui.base.utils.ext.getQuantityString
import com.belrelia.sdk.ui.base.utils.ext.makeGone
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrGone
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrInvisible
import com.belrelia.sdk.ui.base.utils.ext.setHtmlText
import com.belrelia.sdk.ui.base.utils.getNavController
import com.belrelia.sdk.ui.base.utils.getViewModel
import com.belrelia.sdk.ui.base.utils.observe
import com.belrelia.sdk.ui.base.utils.widgets.DoubleTextLayout
import com.belrelia.sdk.ui.content.tickets.details.transferred.TransferDetailsViewModel.Mode.Preview
import com.belrelia.sdk.ui.content.tickets.details.transferred.TransferDetailsViewModel.Mode.Review
import com.belrelia.sdk.ui.template.AXSOrderView

/**
 * A ticket transfer details fragment.
 */
internal class TransferDetailsFragment : BaseFragment() {
	/**
	 * Both are resolved lazily on first use. appModel is scoped to the host activity, so it is
	 * shared with other screens, and it needs the fragment to be attached when first read.
	 */
	private val model by lazy { getViewModel(TransferDetailsViewModel::class, null) }
	private val appModel by lazy { lifecycleActivity!!.getViewModel(AppViewModel::class, null) }

	init {
		configureFragment {
			layout = R.layout.axs_tickets_transfer_details_fragment

			homeIcon = R.drawable.axs_ic_toolbar_back
			isToolbarVisible = true
			isBotBarVisible = false
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// The title depends on model.mode, which is why it is set here rather than in init.
		// invalidateFragmentConfig then applies the changed config.
		configureFragment { title = if (model.mode is Review) R.string.axs_transfer_details_title else R.string.axs_transfer_details_preview_title }
		invalidateFragmentConfig()

		requireView().findViewById<AXSOrderView>(R.id.axsTransferDetailsEventInfo).fromEvent(model.order.event)

		val mode = model.mode
		// The pending notice is shown only for a Review transfer that is still pending.
		requireView().findViewById<TextView>(R.id.axsTransferDetailsPending).makeVisibleOrGone(mode is Review && mode.pending)
		requireView().findViewById<TextView>(R.id.axsTransferDetailsStepThree).run {
			setHtmlText(getString(R.string.axs_transfer_tickets_step_three))
			makeVisibleOrGone(mode is Preview)
		}

		requireView().findViewById<TextView>(R.id.axsTransferDetailsMessage).run {
			text = model.recipient.message
			// A null or blank message hides the view instead of leaving an empty line.
			makeVisibleOrGone(!model.recipient.message.isNullOrBlank())
		}

		requireView().findViewById<DoubleTextLayout>(R.id.axsTransferDetailsRecipient).run {
			primaryText = getString(R.string.axs_transfer_details_name_format, model.recipient.firstName, model.recipient.lastName)
			secondaryText = model.recipient.email
		}

		requireView().findViewById<RecyclerView>(R.id.axsTransferDetailsList).run {
			layoutManager = LinearLayoutManager(this@TransferDetailsFragment.context, RecyclerView.VERTICAL, false)
			// The ticket list is wrapped with a header row and a footer row, and each kind of row
			// has its own holder.
			adapter = HeaderFooterRecyclerViewAdapter(
				model.tickets,
				{ id.hashCode().toLong() },
				{ TransferDetailsHeaderHolder(parent = it) },
				{ TransferDetailsFooterHolder(parent = it) },
				{ TransferDetailsTicketHolder(parent = it) },
			)
		}

		requireView().findViewById<Button>(R.id.axsTransferDetailsRecallBtn).run {
			// Recall stays disabled until the recipient has a transferActionId.
			isEnabled = model.recipient.transferActionId != null
			setOnClickListener(RecallClickListener(this@TransferDetailsFragment))
		}

		requireView().findViewById<Button>(R.id.axsTransferDetailsConfirmBtn).run {
			setOnClickListener { model.transfer() }
		}

		// Every loader emission recomputes button visibility from the fixed mode. For example,
		// with Review and pending while not loading, Recall is visible, Confirm is invisible and
		// the button group is visible. With Review, not pending and not loading, the whole group
		// is gone.
		model.loader.observe(this) {
			requireView().findViewById<ProgressBar>(R.id.axsTransferDetailsProgress).makeVisibleOrInvisible(it.isLoading)

			val pending = mode is Review && mode.pending
			val preview = mode is Preview
			requireView().findViewById<Button>(R.id.axsTransferDetailsRecallBtn).makeVisibleOrInvisible(!it.isLoading && pending)
			requireView().findViewById<Button>(R.id.axsTransferDetailsConfirmBtn).makeVisibleOrInvisible(!it.isLoading && preview)
			requireView().findViewById<FrameLayout>(R.id.axsTransferDetailsButtonsGroup).makeVisibleOrGone(it.isLoading || pending || preview)

			// true means the action succeeded, false means it failed, and null means there is no
			// result yet, so no dialog is shown.
			when (it.data) {
				true -> {
					val ctx = context!!
					// The plural is chosen by the ticket count, which is also the first format
					// argument. A missing email is formatted as an empty string.
					val transferSuccessMessage = ctx.getQuantityString(R.plurals.axs_transfer_details_transfer_success_message_format, model.tickets.size, model.tickets.size, model.recipient.email.orEmpty())
					AlertDialog.Builder(ctx)
						.setTitle(R.string.axs_transfer_details_transfer_success_title)
						.setCancelable(false)
						.setMessage(if (mode is Review) getString(R.string.axs_transfer_details_revoke_success) else transferSuccessMessage)
						.setNeutralButton(R.string.axs_app_ok) { _, _ ->
							appModel.reloadOrderHistory()
							// Order history is reloaded before navigating up. In Preview the
							// navigation goes back to axs_order_details; otherwise 0 is passed.
							getNavController().navigateUp(if (mode is Preview) R.id.axs_order_details else 0, true)
						}
						.show()
				}
				false       -> {
					// The error text is chosen by mode: the recall error for Review, the transfer
					// error for Preview.
					val errorMessage = if (mode is Review) R.string.axs_transfer_details_recall_error else R.string.axs_transfer_details_transfer_error
					AlertDialog.Builder(context)
						.setCancelable(false)
						.setMessage(errorMessage)
						.setNeutralButton(R.string.axs_app_ok) { dialog, _ -> dialog.dismiss() }
						.show()
				}
				null -> Unit
			}
		}
	}

	private class TransferDetailsHeaderHolder(parent: ViewGroup) : SimpleViewHolder<Unit>(R.layout.axs_tickets_selectable_ticket_header, parent) {
		init {
			// The header layout is shared with selectable lists, and the number field is hidden
			// here.
			containerView.findViewById<TextView>(R.id.axsListItemSelectableTicketHeaderNumber).makeGone()
		}
	}

	private class TransferDetailsFooterHolder(parent: ViewGroup) : SimpleViewHolder<Unit>(R.layout.axs_tickets_transfer_details_transfer_fee_footer, parent)

	private inner class TransferDetailsTicketHolder(parent: ViewGroup) : SimpleViewHolder<AXSTicket>(R.layout.axs_tickets_selectable_ticket_item, parent) {
		init {
			// The fill view and checkbox are hidden, so the selectable ticket layout is shown as
			// read-only.
			containerView.findViewById<View>(R.id.axsListItemSelectableTicketFill).makeGone()
			containerView.findViewById<CheckBox>(R.id.axsListItemSelectableTicketChecked).makeGone()
		}

		override fun bind(item: AXSTicket) {
			super.bind(item)

			// Section and price code share one two-line widget, while row and seat are set in
			// separate text views.
			containerView.findViewById<DoubleTextLayout>(R.id.axsListItemSelectableTicketSection).run {
				primaryText = item.section
				secondaryText = item.priceCode
			}

			containerView.findViewById<TextView>(R.id.axsListItemSelectableTicketRow).text = item.row
			containerView.findViewById<TextView>(R.id.axsListItemSelectableTicketSeat).text = item.seat
		}
	}
}
