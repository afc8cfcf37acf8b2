// The views of layout axs_tickets_transfer_flash_tickets_fragment that TransferFlashTicketsFragment reads by id.
package kotlinx.android.synthetic.main.axs_tickets_transfer_flash_tickets_fragment

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.utils.widgets.ExtendSpinner
import com.belrelia.sdk.ui.template.AXSBanner
import com.belrelia.sdk.ui.template.AXSEventView
import com.google.android.material.textfield.TextInputLayout

/**
 * Lookup used by all getters: a findViewById on requireView() at each read, so reading before the
 * view exists or after it is destroyed throws IllegalStateException.
 */
private fun <T : View> Fragment.find(id: Int): T = requireView().findViewById(id)

val Fragment.axsTransferFlashTicketsContent: ViewGroup get() = find(R.id.axsTransferFlashTicketsContent)
/**
 * The event header is a template view found by id like the rest; a class mismatch with the layout
 * throws ClassCastException on read.
 */
val Fragment.axsTransferFlashTicketsEvent: AXSEventView get() = find(R.id.axsTransferFlashTicketsEvent)
val Fragment.axsTransferFlashTicketsListGroup: View get() = find(R.id.axsTransferFlashTicketsListGroup)
/**
 * Step one's title and description are TextViews next to the ticket list and its group.
 */
val Fragment.axsTransferFlashTicketsStepOne: TextView get() = find(R.id.axsTransferFlashTicketsStepOne)
val Fragment.axsTransferFlashTicketsStepOneDescription: TextView get() = find(R.id.axsTransferFlashTicketsStepOneDescription)
/**
 * Typed RecyclerView, so an adapter or layout manager can be set straight on the getter's result.
 */
val Fragment.axsTransferFlashTicketsList: RecyclerView get() = find(R.id.axsTransferFlashTicketsList)
val Fragment.axsTransferFlashTicketsRecipientGroup: View get() = find(R.id.axsTransferFlashTicketsRecipientGroup)
val Fragment.axsTransferFlashTicketsStepTwo: TextView get() = find(R.id.axsTransferFlashTicketsStepTwo)
val Fragment.axsTransferFlashTicketsRecentTransferredContactGroup: View get() = find(R.id.axsTransferFlashTicketsRecentTransferredContactGroup)
/**
 * Recent contacts have a group, a loader and an ExtendSpinner, each its own lookup.
 */
val Fragment.axsTransferFlashTicketsRecentTransferredContactLoader: View get() = find(R.id.axsTransferFlashTicketsRecentTransferredContactLoader)
val Fragment.axsTransferFlashTicketsRecentTransferredContactSpinner: ExtendSpinner get() = find(R.id.axsTransferFlashTicketsRecentTransferredContactSpinner)
/**
 * Recipient name, email and message are TextInputLayout wrappers; the typed text lives in
 * editText.
 */
val Fragment.axsTransferFlashTicketsRecipientFirstName: TextInputLayout get() = find(R.id.axsTransferFlashTicketsRecipientFirstName)
val Fragment.axsTransferFlashTicketsRecipientLastName: TextInputLayout get() = find(R.id.axsTransferFlashTicketsRecipientLastName)
val Fragment.axsTransferFlashTicketsRecipientEmail: TextInputLayout get() = find(R.id.axsTransferFlashTicketsRecipientEmail)
val Fragment.axsTransferFlashTicketsRecipientMessage: TextInputLayout get() = find(R.id.axsTransferFlashTicketsRecipientMessage)
/**
 * The add-from-contacts and clear controls are plain View, so only View calls such as
 * setOnClickListener apply; continue is a Button.
 */
val Fragment.axsTransferFlashTicketsRecipientAddFromContactsBtn: View get() = find(R.id.axsTransferFlashTicketsRecipientAddFromContactsBtn)
val Fragment.axsTransferFlashTicketsClearBtn: View get() = find(R.id.axsTransferFlashTicketsClearBtn)
val Fragment.axsTransferFlashTicketsContinueBtn: Button get() = find(R.id.axsTransferFlashTicketsContinueBtn)
val Fragment.axsTransferFlashTicketsBanner: AXSBanner get() = find(R.id.axsTransferFlashTicketsBanner)
