/*
 * Lets the user pick which e-tickets of an order to share and enter the recipient's first name,
 * last name and email, which can be filled in from a device contact. The recipient fields are
 * bound to ShareETicketsViewModel, each ticket checkbox reports to changeTicketSelection, and the
 * model's isValid stream enables the continue button. The contact flow runs in a fixed order: the
 * button asks for READ_CONTACTS, a granted result opens the contact picker, and the picked
 * contact's display name and then its first email are queried. Continue passes a
 * ReviewShareViewModel, built from the model's current values, to the review screen.
 */
package com.belrelia.sdk.ui.content.tickets.share

import android.Manifest
import android.animation.LayoutTransition
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belrelia.sdk.core.models.AXSTicket
import com.belrelia.sdk.core.models.AXSTime
import com.belrelia.sdk.core.utils.so
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.data.Services
import com.belrelia.sdk.ui.base.template.BaseFragment
import com.belrelia.sdk.ui.base.utils.getNavController
import com.belrelia.sdk.ui.base.utils.lazyViewModel
import com.belrelia.sdk.ui.base.utils.observe
import com.belrelia.sdk.ui.base.utils.adapters.HeaderFooterRecyclerViewAdapter
import com.belrelia.sdk.ui.base.utils.adapters.SimpleViewHolder
import com.belrelia.sdk.ui.base.utils.ext.bind
import com.belrelia.sdk.ui.base.utils.ext.enableLayoutTransition
import com.belrelia.sdk.ui.base.utils.ext.hideKeyboard
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrGone
import com.belrelia.sdk.ui.base.utils.ext.setHtmlText
import com.belrelia.sdk.ui.base.utils.ext.setText
import com.belrelia.sdk.ui.base.utils.widgets.DoubleTextLayout
import com.belrelia.sdk.ui.content.tickets.share.review.ReviewShareViewModel
import com.belrelia.sdk.ui.data.DateFormatStyle
import com.belrelia.sdk.ui.data.dateFormatter
import com.belrelia.sdk.ui.template.AXSEventView
import com.google.android.material.textfield.TextInputLayout

import java.util.Locale

internal class ShareETicketsFragment : BaseFragment() {
    /**
     * Request codes that tie the permission callback and the activity result back to the requests
     * this fragment starts.
     */
    companion object {
        private const val PERMISSION_CODE_READ_CONTACT = 1432
        private const val CODE_PICK_CONTACT = 3786
    }

    private val model: ShareETicketsViewModel by lazyViewModel()
    /**
     * Used by TicketsHolder to show transfer start dates that are still in the future.
     */
    private val dateFormatter = Services.dateFormatter(DateFormatStyle.Medium)

    init {
        configureFragment {
            layout = R.layout.axs_tickets_share_e_tickets_fragment
            title = R.string.axs_etickets_share_title
            homeIcon = R.drawable.axs_ic_toolbar_back
            botBarVisible = false
            toolbarVisible = true
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CODE_PICK_CONTACT && resultCode == Activity.RESULT_OK) {
            // Fill the recipient's name from the picked contact and remember its id for the email lookup
            val contactUri = data!!.data
            // The lambda yields the contact's id, or null if the cursor is empty or the display
            // name is blank; a null id skips the email lookup below.
            val contactId = context!!.contentResolver.query(contactUri!!, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME))
                        ?.takeIf { !it.isBlank() }
                        ?.let { name ->
                            if (!TextUtils.isEmpty(name)) {
                                // The name is split on single spaces and the first and last pieces
                                // are used, so "Mary Ann Smith" gives "Mary" and "Smith" and drops
                                // the middle name. "Cher" fills only the first name and leaves the
                                // last name as it was. dropLastWhile removes empty pieces left by
                                // trailing spaces.
                                name.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().let {
                                    if (it.isNotEmpty())
                                        requireView().findViewById<TextInputLayout>(R.id.axsShareETicketsRecipientFirstName).setText(it[0])
                                    if(it.size > 1)
                                        requireView().findViewById<TextInputLayout>(R.id.axsShareETicketsRecipientLastName).setText(it[it.size - 1])
                                }
                            }
                            val id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))
                            cursor.close()
                            id
                        }
                } else {
                    null
                }
            }
            // Only the first email row returned for the contact is used. A blank address leaves
            // the email field unchanged.
            contactId?.takeIf { !it.isBlank() }?.let { id ->
                context!!.contentResolver.query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null,
                    "${ContactsContract.CommonDataKinds.Email.CONTACT_ID}  = ?", arrayOf(id),
                    null
                )?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        cursor.getString( cursor.getColumnIndexOrThrow( ContactsContract.CommonDataKinds.Email.DATA)).let {
                            if (!it.isNullOrBlank())
                                requireView().findViewById<TextInputLayout>(R.id.axsShareETicketsRecipientEmail).setText(it)
                        }
                    }
                }
            }
        }
    }

    /**
     * A denied permission does nothing, so the picker opens only once READ_CONTACTS is granted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, hasPermission: Boolean) {
        super.onRequestPermissionsResult(requestCode, hasPermission)
        if (requestCode == PERMISSION_CODE_READ_CONTACT && hasPermission) {
            val intent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
            startActivityForResult(intent, CODE_PICK_CONTACT)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView()
            .findViewById<LinearLayout>(R.id.axsShareETicketsContent)
            .enableLayoutTransition(0)
        requireView()
            .findViewById<LinearLayout>(R.id.axsShareETicketsContent)
            .enableLayoutTransition(LayoutTransition.CHANGE_DISAPPEARING)
        // Touching the content area outside the inputs hides the soft keyboard.
        requireView()
            .findViewById<LinearLayout>(R.id.axsShareETicketsContent)
            .setOnTouchListener { v, event ->
                so(v?.hideKeyboard(), false)
            }
        // The continue action reads the values of these bindings when it builds the review
        // screen's arguments.
        model.firstName.bind(
            this,
            requireView().findViewById<TextInputLayout>(R.id.axsShareETicketsRecipientFirstName)
        ) {
            null
        }
        model.lastName.bind(
            this,
            requireView().findViewById<TextInputLayout>(R.id.axsShareETicketsRecipientLastName)
        ) {
            null
        }
        model.email.bind(
            this,
            requireView().findViewById<TextInputLayout>(R.id.axsShareETicketsRecipientEmail)
        ) {
            null
        }


        requireView().findViewById<RecyclerView>(R.id.axsShareETicketsList).layoutManager =
            LinearLayoutManager(
                context,
                LinearLayoutManager.VERTICAL,
                false
            )
        // The adapter gets a new list copied from availableTickets, so later changes to the
        // model's list do not reach it. Every row shares the same header holder type and uses
        // TicketsHolder for ticket items.
        requireView().findViewById<RecyclerView>(R.id.axsShareETicketsList).adapter =
            HeaderFooterRecyclerViewAdapter(
                model.availableTickets.toMutableList(),
                { hashCode().toLong() },
                { TicketsHeaderHolder(it) },
                null,
                { TicketsHolder(it) }
            )
        requireView().findViewById<TextView>(R.id.axsShareETicketsStepOne).setHtmlText(getString(
            R.string.axs_etickets_share_step_one
        ))
        requireView().findViewById<TextView>(R.id.axsShareETicketsStepTwo).setHtmlText(getString(
            R.string.axs_etickets_share_step_two
        ))
        requireView().findViewById<AXSEventView>(R.id.axsShareETicketsEvent).fromEvent(
            model.order.event
        )
        // This only requests the permission. The picker is launched from
        // onRequestPermissionsResult.
        requireView().findViewById<TextView>(R.id.axsShareETicketsRecipientAddFromContactsBtn).setOnClickListener {
            requestPermissions(
                PERMISSION_CODE_READ_CONTACT,
                arrayOf(Manifest.permission.READ_CONTACTS)
            )
        }
        // selectedTickets is copied with toList, so checkbox changes made after navigating do not
        // alter what the review screen received.
        requireView().findViewById<Button>(R.id.axsShareETicketsContinueBtn).setOnClickListener {
            getNavController().navigate(
                R.id.action_axs_share_e_tickets_to_review_share,
                ReviewShareViewModel(
                    model.order,
                    model.selectedTickets.toList(),
                    model.firstName.value,
                    model.lastName.value,
                    model.email.value,
                    model.onNotificationAction
                )
            )
        }
        // The continue button stays disabled until the model reports a valid recipient and
        // selection.
        model.isValid.observe(this) {
            requireView().findViewById<Button>(R.id.axsShareETicketsContinueBtn).isEnabled =
                it
        }
    }

    private class TicketsHeaderHolder(parent: ViewGroup) : SimpleViewHolder<Unit>(
        R.layout.axs_tickets_selectable_ticket_header,
        parent
    )

    /**
     * This is an inner class so that holders can reach the fragment's model and dateFormatter.
     */
    private inner class TicketsHolder(parent: ViewGroup) : SimpleViewHolder<AXSTicket>(
        R.layout.axs_tickets_selectable_ticket_item,
        parent
    ) {
        init {
            // The listener is set up once per holder and reads itemData only when a change
            // happens, so a recycled holder reports the ticket it is bound to at that moment.
            // Changes before the first bind are ignored.
            containerView.findViewById<CheckBox>(R.id.axsListItemSelectableTicketChecked)
                .setOnCheckedChangeListener { _, isChecked ->
                    if (itemData != null) model.changeTicketSelection(itemData!!, isChecked)
                }
        }

        override fun bind(item: AXSTicket) {
            super.bind(item)
            // A transfer start date counts only if it has a date and is later than now. For
            // example, a ticket whose transfer opens tomorrow gets an upper-cased formatted date,
            // so its row and checkbox are disabled and the date label is shown. A missing or past
            // date gives null, which keeps the row selectable and hides the label.
            item.transferStartDate.let {
                if (it.date != null && it > AXSTime.now) it else null
            }.let {
                it?.format(dateFormatter)?.toUpperCase(Locale.getDefault())
            }.let { fStartDate ->
                containerView.findViewById<DoubleTextLayout>(R.id.axsListItemSelectableTicketSection).setPrimaryText(item.section)
                containerView.findViewById<DoubleTextLayout>(R.id.axsListItemSelectableTicketSection)
                    .setSecondaryText(item.priceCode)
                (containerView.findViewById<TextView>(R.id.axsListItemSelectableTicketRow)).text =
                    item.row
                (containerView.findViewById<TextView>(R.id.axsListItemSelectableTicketSeat)).text =
                    item.seat
                (containerView.findViewById<CheckBox>(R.id.axsListItemSelectableTicketChecked))
                    .run {
                        // The checked state is restored from the model on every bind, because
                        // recycled holders keep the checkbox state of the ticket they last showed.
                        isChecked = model.selectedTickets.contains(item)
                        isEnabled = fStartDate == null
                    }
                containerView.findViewById<TextView>(R.id.axsListItemSelectableSellTransferDate)
                    .makeVisibleOrGone(fStartDate != null)
                // The label text is always set, but it is only visible when fStartDate is
                // non-null.
                containerView.findViewById<TextView>(R.id.axsListItemSelectableSellTransferDate).text =
                    context?.getString(
                        R.string.axs_sell_future_share_date_format,
                        fStartDate
                    )
                // Disabling the whole row, as well as its checkbox, marks tickets that cannot be
                // transferred yet.
                itemView.isEnabled = fStartDate == null
            }
        }
    }
}
