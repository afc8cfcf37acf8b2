// The views of layout axs_tickets_selectable_ticket_item that a ticket's row fills.
package kotlinx.android.synthetic.main.axs_tickets_selectable_ticket_item

import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.utils.widgets.DoubleTextLayout

/**
 * Extensions on RecyclerView.ViewHolder that search itemView, so they work on any holder whose row
 * comes from this layout; nothing is cached, and each read searches the row again.
 */
val RecyclerView.ViewHolder.axsListItemSelectableTicketChecked: CheckBox get() = itemView.findViewById(R.id.axsListItemSelectableTicketChecked)
/**
 * The section is a DoubleTextLayout while row, seat and date are TextViews, so a mismatch with the
 * layout throws ClassCastException when read.
 */
val RecyclerView.ViewHolder.axsListItemSelectableTicketSection: DoubleTextLayout get() = itemView.findViewById(R.id.axsListItemSelectableTicketSection)
val RecyclerView.ViewHolder.axsListItemSelectableTicketRow: TextView get() = itemView.findViewById(R.id.axsListItemSelectableTicketRow)
val RecyclerView.ViewHolder.axsListItemSelectableTicketSeat: TextView get() = itemView.findViewById(R.id.axsListItemSelectableTicketSeat)
val RecyclerView.ViewHolder.axsListItemSelectableSellTransferDate: TextView get() = itemView.findViewById(R.id.axsListItemSelectableSellTransferDate)
