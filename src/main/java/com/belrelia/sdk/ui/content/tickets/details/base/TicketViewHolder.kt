package com.belrelia.sdk.ui.content.tickets.details.base

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.belrelia.sdk.core.models.AXSOrder
import com.belrelia.sdk.core.models.AXSTicket
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.utils.adapters.SimpleViewHolder
import com.belrelia.sdk.ui.template.AXSTicketView

/**
 * A ticket of [order] in a row of [layout]: its seat (an [AXSTicketView]) and the event it is for.
 */
open class TicketViewHolder(parent: ViewGroup, @LayoutRes layout: Int, context: Context, private val order: AXSOrder) :
    SimpleViewHolder<AXSTicket>(layout, parent) {
    override fun bind(item: AXSTicket) {
        super.bind(item)
        // The seat comes from the ticket bound, but the event title comes from the order the
        // holder was made with, so every row shows the same event.
        itemView.findViewById<AXSTicketView>(R.id.axsTicketDetailsItemTicket).fromTicket(item)
        itemView.findViewById<TextView>(R.id.axsTicketDetailsItemEvent).text = order.event.title
    }
}
