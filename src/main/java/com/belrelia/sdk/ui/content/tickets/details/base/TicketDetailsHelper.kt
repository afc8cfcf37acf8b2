/*
 * Wires a ticket details screen's refund, donation and FAQ controls to the model's order. The
 * local update function recomputes which controls are available, the deadline text and the status
 * message from model.order. It runs once at setup and again after each successful refund request.
 * Visibility goes out through state, and messages go through the handlers passed in.
 */
package com.belrelia.sdk.ui.content.tickets.details.base

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.belrelia.sdk.core.models.AXSOrder
import com.belrelia.sdk.core.models.AXSOrder.Refund.Status
import com.belrelia.sdk.core.models.AXSTime
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.data.Services
import com.belrelia.sdk.ui.content.tickets.Tickets
import com.belrelia.sdk.ui.content.tickets.details.base.SdkMessageHandler.MessageConfig
import com.belrelia.sdk.ui.content.tickets.details.base.SdkMessageHandler.MessageType
import com.belrelia.sdk.ui.data.DateFormatStyle
import com.belrelia.sdk.ui.data.dateFormatter

/**
 * The refund, donation and FAQ controls of a ticket details screen: which of them show ([state]), the
 * refund deadline, the refund request, and the order's refund status as a message.
 */
class TicketDetailsHelper(private val context: Context, private val model: TicketDetailsBaseViewModel, private val onNavigateToWebPage: ((String) -> Unit)?) {
    /**
     * faqAvailable is always true here, while the other three follow the refund being open.
     */
    class ControlsState(val refundAvailable: Boolean, val refundDeadlineSupported: Boolean, val donateAvailable: Boolean, val faqAvailable: Boolean)

    private val mutableState = MutableLiveData<ControlsState>()
    /**
     * Only setupRefund writes it, so nothing is posted before setup.
     */
    val state: LiveData<ControlsState> = mutableState

    fun setupRefund(
        refundDeadline: TextView,
        refundRequestBtn: TextView,
        donateBtn: View,
        faqs: TextView,
        generalMessageHandler: SdkMessageHandler?,
        ticketStatusMessageHandler: SdkMessageHandler?,
        onNavigateToDonationsPage: ((AXSOrder) -> Unit)?,
        onRefundActivated: (() -> Unit)?,
        onRefundLoadingStateChanged: ((Boolean) -> Unit)?
    ) {
        fun update() {
            val refund = model.order.refund
            // A deadline without a date counts as no deadline.
            val deadline = refund?.deadline?.takeIf { it.date != null }
            // Open only while the status is Available and any deadline is still ahead. For
            // example, Available with yesterday's deadline is closed.
            val open = refund?.status == Status.Available && (deadline == null || deadline > AXSTime.now)
            // The deadline text is set even when the refund is closed, and cleared when there is
            // no deadline.
            refundDeadline.text = deadline?.format(Services.dateFormatter(DateFormatStyle.Medium))
                ?.let { context.getString(R.string.axs_ticket_detail_refund_deadline_format, it) }
            mutableState.value = ControlsState(open, open && deadline != null, open, true)
            // Requested, Refunded and Donated show an info message. Any other status, or no
            // refund, hides it.
            when (refund?.status) {
                Status.Requested -> R.string.axs_ticket_detail_refund_requested
                Status.Refunded -> R.string.axs_ticket_detail_refunded
                Status.Donated -> R.string.axs_ticket_detail_refund_donated
                else -> null
            }?.let { ticketStatusMessageHandler?.show(MessageConfig(MessageType.Info, context.getString(it))) }
                ?: ticketStatusMessageHandler?.hide()
        }
        // Reads model.order on each tap, so these handlers follow the order after a refund.
        faqs.setOnClickListener { onNavigateToWebPage?.invoke(model.order.region.getHelpUrl()) }
        donateBtn.setOnClickListener { onNavigateToDonationsPage?.invoke(model.order) }
        refundRequestBtn.setOnClickListener {
            onRefundLoadingStateChanged?.invoke(true)
            model.requestRefund { changed ->
                onRefundLoadingStateChanged?.invoke(false)
                // A failed request leaves the order and controls unchanged and shows a dismissible
                // error.
                if (changed == null) {
                    generalMessageHandler?.show(MessageConfig(MessageType.Error, context.getString(R.string.axs_ticket_detail_refund_error), isDismissibleClick = true))
                } else {
                    // requestRefund has already stored the changed order, so update reads the new
                    // status.
                    update()
                    onRefundActivated?.invoke()
                    // Tells Your Tickets to read its orders again.
                    model.onNotificationAction?.invoke(Tickets.Notification.OrderHistoryInvalidated)
                }
            }
        }
        // Sets the first state and message at setup.
        update()
    }
}
