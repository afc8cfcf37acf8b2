/*
 * Lets the user pick tickets and a recipient, then hands both to a transfer preview screen. The
 * view model's mode decides whether the ticket list or the recipient form is shown. Continue
 * advances the mode and navigates to the preview only when nextMode returns false; back and home
 * first try prevMode. Recipient text fields are bound to the view model and can be filled by
 * typing, from a spinner of recent transfer contacts, or from the device contacts app once
 * read-contacts permission is granted. Ticket rows read and toggle selection through the view
 * model, and the whole list redraws whenever the selection changes.
 */
package com.belrelia.sdk.ui.content.tickets.transfer

import android.Manifest
import android.animation.LayoutTransition
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belrelia.sdk.core.api.user.AXSRecentContact
import com.belrelia.sdk.core.models.AXSTicket
import com.belrelia.sdk.core.models.AXSTime
import com.belrelia.sdk.core.models.AXSTransferRecipient
import com.belrelia.sdk.core.utils.so
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.data.Services
import com.belrelia.sdk.ui.base.template.BaseFragment
import com.belrelia.sdk.ui.base.utils.LoadableLiveDataState
import com.belrelia.sdk.ui.base.utils.lazyViewModel
import com.belrelia.sdk.ui.base.utils.navController
import com.belrelia.sdk.ui.base.utils.observe
import com.belrelia.sdk.ui.base.utils.observeLater
import com.belrelia.sdk.ui.base.utils.adapters.HeaderFooterRecyclerViewAdapter
import com.belrelia.sdk.ui.base.utils.adapters.SimpleViewHolder
import com.belrelia.sdk.ui.base.utils.ext.bind
import com.belrelia.sdk.ui.base.utils.ext.enableLayoutTransition
import com.belrelia.sdk.ui.base.utils.ext.hideKeyboard
import com.belrelia.sdk.ui.base.utils.ext.inflate
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrGone
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrInvisible
import com.belrelia.sdk.ui.base.utils.ext.setHtmlText
import com.belrelia.sdk.ui.base.utils.ext.setText
import com.belrelia.sdk.ui.content.tickets.details.transferred.TransferDetailsViewModel
import com.belrelia.sdk.ui.data.DateFormatStyle
import com.belrelia.sdk.ui.data.dateFormatter
import com.belrelia.sdk.ui.template.AXSBanner
import java.util.Locale
import kotlinx.android.synthetic.main.axs_template_spinner_list_item_no_selection.view.*
import kotlinx.android.synthetic.main.axs_template_spinner_list_item_selected.view.*
import kotlinx.android.synthetic.main.axs_template_spinner_list_item_selected_multiline.view.*
import kotlinx.android.synthetic.main.axs_tickets_selectable_ticket_item.*
import kotlinx.android.synthetic.main.axs_tickets_transfer_flash_tickets_fragment.*

class TransferFlashTicketsFragment : BaseFragment() {

    // Holds the mode, recipient values, ticket selection and recent contacts; the inner
    // TicketsHolder reads and changes ticket selection through this same instance.
    private val model by lazyViewModel<TransferFlashTicketsViewModel>()

    // Used only by TicketsHolder, to print a ticket's future transfer start date.
    private val dateFormatter = Services.dateFormatter(DateFormatStyle.Medium)

    init {
        configureFragment {
            layout = R.layout.axs_tickets_transfer_flash_tickets_fragment
            title = R.string.axs_transfer_tickets_title
            homeIcon = R.drawable.axs_ic_toolbar_back
            botBarVisible = false
            toolbarVisible = true
        }
    }

    // Fills the recent-contact spinner and restores the given selection index. User picks go to
    // the callback, with the untyped spinner item cast back to AXSRecentContact. With an empty
    // list the spinner is disabled, and its placeholder reads "no recent contacts" instead of
    // prompting a choice.
    private fun setupRecentTransfers(contacts: List<AXSRecentContact>, selection: Int, selectionChanged: (AXSRecentContact) -> Unit) {
        // The list's emptiness becomes the receiver here, so this@with inside the no-selection
        // view chooses the placeholder text.
        with(contacts.isNotEmpty()) { axsTransferFlashTicketsRecentTransferredContactSpinner.setUpSpinner(
            items = contacts,
            noSelectionView = { parent ->
                inflate(context!!, R.layout.axs_template_spinner_list_item_no_selection, parent, false).apply {
                    axsListItemNoSelection.text = getString(
                        if (this@with) {
                            R.string.axs_transfer_recent_contacts
                        } else {
                            R.string.axs_transfer_no_recent_contacts
                        }
                    )
                }
            },
            selectedView = { parent, item ->
                inflate(context!!, R.layout.axs_template_spinner_list_item_selected, parent, false).apply {
                    // The same first/last name format string is used for the collapsed row and the
                    // dropdown rows.
                    axsListItemSelectedTitle.text = getString(R.string.axs_transfer_recepient_format, item.firstName, item.lastName)
                }
            },
            dropdownView = {
                SimpleViewHolder(R.layout.axs_template_spinner_list_item_selected_multiline, it) { item: AXSRecentContact ->
                    with (containerView) {
                        axsListItemDropdownMultilineItem.setPrimaryText(getString(R.string.axs_transfer_recepient_format, item.firstName, item.lastName))
                        // The dropdown shows the email address under the name, so contacts with
                        // equal names can still be told apart.
                        axsListItemDropdownMultilineItem.setSecondaryText(item.emailAddress)
                    }
                }
            }
        ) }
        axsTransferFlashTicketsRecentTransferredContactSpinner.setOnSelectionChangedListener { item, _ ->
            selectionChanged(item as AXSRecentContact)
        }
        // The index comes from model.selectedContactIndex, so a recreated view shows the earlier
        // choice.
        axsTransferFlashTicketsRecentTransferredContactSpinner.setSelection(selection)
        axsTransferFlashTicketsRecentTransferredContactSpinner.isEnabled = contacts.isNotEmpty()
    }

    companion object {
        /**
         * Each request code pairs a request with its callback: the permission code with
         * onRequestPermissionsResult, the pick code with onActivityResult.
         */
        private const val PERMISSION_CODE_READ_CONTACT = 1432
        private const val CODE_PICK_CONTACT = 3786
    }

    // Handles the contact picker result in two queries. First it reads the picked contact's
    // display name and id. Then it looks up that contact's email. Results with other request codes
    // or a non-OK result code are ignored.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CODE_PICK_CONTACT && resultCode == Activity.RESULT_OK) {
            var contactId: String? = null
            // A successful pick without an intent or a data URI throws here.
            data!!.data.let { result ->
                val c = context!!.contentResolver.query(result!!,null, null, null, null)
                c?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        // contactId is set only when the display name is non-blank and the cursor
                        // has a row. Otherwise it stays null, and the email lookup below is
                        // skipped.
                        contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME))?.takeIf { it.isNotBlank() }?.let { name ->
                            if (!TextUtils.isEmpty(name)) {
                                // Splits on single spaces and drops trailing empty pieces. The
                                // first piece becomes the first name and the last piece the last
                                // name; middle names are lost. "Ana Maria Lopez" gives first
                                // "Ana", last "Lopez". A one-word name fills only the first name
                                // and leaves the last-name field as it was.
                                val nameSplit = name.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                if (nameSplit.isNotEmpty()) {
                                    axsTransferFlashTicketsRecipientFirstName setText nameSplit[0]
                                }
                                if (nameSplit.size > 1) {
                                    axsTransferFlashTicketsRecipientLastName setText  nameSplit[nameSplit.size - 1]
                                }
                            }
                            val id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID))
                            cursor.close()
                            id
                        }
                    }
                }
            }

            // Queries the email table by contact id. Only the first row's address is used, and a
            // blank address leaves the email field unchanged.
            contactId?.takeIf { it.isNotBlank() }?.let { id ->
                val email =  context!!.contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "  = ?", arrayOf(id), null)
                email?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.ADDRESS))?.takeIf { it.isNotBlank() }?.let { address ->
                            axsTransferFlashTicketsRecipientEmail setText address
                        }
                    }
                }
            }
        }
    }

    // Back first tries to step the mode backward; only when prevMode returns false does the
    // default back handling run.
    override fun onBackPressed() = if(model.prevMode())  true else  super.onBackPressed()

    override fun onHomePressed() = onBackPressed()

    override fun onRequestPermissionsResult(requestCode: Int, granted: Boolean) {
        super.onRequestPermissionsResult(requestCode, granted)

        // The picker opens only after permission is granted; a denial does nothing.
        if (requestCode == PERMISSION_CODE_READ_CONTACT && granted) {
            startActivityForResult(Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), CODE_PICK_CONTACT)
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Animates the content as the mode shows and hides the ticket and recipient groups.
        axsTransferFlashTicketsContent.enableLayoutTransition(LayoutTransition.CHANGE_APPEARING)
        axsTransferFlashTicketsContent.enableLayoutTransition(LayoutTransition.CHANGE_DISAPPEARING)
        // Touching the content area hides the keyboard.
        axsTransferFlashTicketsContent.setOnTouchListener { v, _ ->
            v?.let { hideKeyboard(it) }.so(false)
        }

        // These bound values are what Continue later reads to build the AXSTransferRecipient.
        model.firstName.bind(this, axsTransferFlashTicketsRecipientFirstName) { null }
        model.lastName.bind(this, axsTransferFlashTicketsRecipientLastName) { null }
        model.email.bind(this, axsTransferFlashTicketsRecipientEmail) { null }
        model.message.bind(this, axsTransferFlashTicketsRecipientMessage) { null }

        // Uses a copy of the available tickets with one header row, rows keyed by ticket id, and
        // TicketsHolder for each ticket. The null fills the factory slot between the header and
        // item holders.
        val adapter = HeaderFooterRecyclerViewAdapter(
            model.availableTickets.toMutableList(),
            { id.toLong() },
            ::TicketsHeaderHolder,
            null,
            ::TicketsHolder
        )

        //region Setting Recycler View
        axsTransferFlashTicketsList.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        axsTransferFlashTicketsList.adapter = adapter

        //endregion

        axsTransferFlashTicketsStepOne.setHtmlText(getString(R.string.axs_transfer_tickets_step_one))
        // The extra step-one description appears only when tickets must be transferred together.
        axsTransferFlashTicketsStepOneDescription.makeVisibleOrGone(model.transferTogether)
        axsTransferFlashTicketsStepTwo.setHtmlText(getString(R.string.axs_transfer_tickets_step_two))

        axsTransferFlashTicketsEvent.fromEvent(model.order.event)
        axsTransferFlashTicketsRecipientAddFromContactsBtn.setOnClickListener {
            // The result arrives in onRequestPermissionsResult, which then opens the contact
            // picker.
            requestPermissions(PERMISSION_CODE_READ_CONTACT, Manifest.permission.READ_CONTACTS)
        }
        axsTransferFlashTicketsContinueBtn.setOnClickListener { _ ->
            if(!model.nextMode()) {
                // The preview gets a snapshot list of the selected tickets and the recipient
                // values as they are at tap time.
                navController.navigate(R.id.action_axs_transfer_flash_tickets_to_transfer_details,
                    TransferDetailsViewModel(
                        TransferDetailsViewModel.Mode.Preview,
                        model.order,
                        model.selectedTickets.value.toList(),
                        AXSTransferRecipient(
                            email = model.email.value,
                            firstName = model.firstName.value,
                            lastName = model.lastName.value,
                            message = model.message.value
                        ),
                        onNotificationAction = model.onNotificationAction
                    )
                )
            }
        }
        axsTransferFlashTicketsClearBtn.setOnClickListener {
            axsTransferFlashTicketsRecipientFirstName setText null
            axsTransferFlashTicketsRecipientLastName setText null
            axsTransferFlashTicketsRecipientEmail setText null
            axsTransferFlashTicketsRecipientMessage setText  null
            // A selection of -1 clears the spinner back to its placeholder.
            axsTransferFlashTicketsRecentTransferredContactSpinner.setSelection(-1)
        }
        // The banner is only configured here; it is shown later when recent contacts fail to load,
        // and its button retries the load.
        axsTransferFlashTicketsBanner.reset()
            .message(AXSBanner.Type.Warning, R.string.axs_app_unknown_error_action_retry)
            .button(R.string.axs_app_error_reload) { model.reloadRecentTransfers() }

        model.mode.observe(
            lifecycleOwner = this,
            observer = {
                axsTransferFlashTicketsListGroup.makeVisibleOrGone(it.ticketsEnabled)
                axsTransferFlashTicketsRecipientGroup.makeVisibleOrGone(it.recipientEnabled)
            })
        model.isValid.observe(
            lifecycleOwner = this,
            observer = {
                axsTransferFlashTicketsContinueBtn.isEnabled = it
            })
        // Copies a chosen recent contact's names and email into the fields; a null selection
        // leaves typed values alone.
        model.selectedContact.observeLater(
            lifecycleOwner = this,
            observer = {
                if (it != null) {
                    it.firstName.let { name -> axsTransferFlashTicketsRecipientFirstName setText name }
                    it.lastName.let { name -> axsTransferFlashTicketsRecipientLastName setText name }
                    it.emailAddress.let { email -> axsTransferFlashTicketsRecipientEmail setText email }
                }
            }
        )
        // Three cases follow. While loading, the group shows the loader with the spinner hidden.
        // Once loaded with data, the spinner shows and the loader is hidden. Once done with null
        // data, the group is gone and the warning banner is shown.
        model.recentTransferContacts.observe(
            lifecycleOwner = this,
            observer = { it: LoadableLiveDataState<List<AXSRecentContact>> ->
                axsTransferFlashTicketsRecentTransferredContactGroup.makeVisibleOrGone(it.isLoading || it.data != null)
                axsTransferFlashTicketsRecentTransferredContactLoader.makeVisibleOrInvisible(it.isLoading)
                axsTransferFlashTicketsRecentTransferredContactSpinner.makeVisibleOrInvisible(!it.isLoading && it.data != null)

                if (!it.isLoading) {
                    if (it.data != null) {
                        // An empty but non-null list still comes here, giving a disabled spinner
                        // rather than the banner.
                        setupRecentTransfers(it.data!!, model.selectedContactIndex, model::setSelectedContact)
                    } else {
                        axsTransferFlashTicketsBanner.show()
                    }
                }
            }
        )
        //Tickets
        model.selectedTickets.observe(
            lifecycleOwner = this,
            observer = { adapter.notifyDataSetChanged() })
    }

    private class TicketsHeaderHolder(parent: ViewGroup) : SimpleViewHolder<Unit>(R.layout.axs_tickets_selectable_ticket_header, parent)

    // Declared inner so each row can reach the fragment's model and dateFormatter.
    private inner class TicketsHolder(parent: ViewGroup) : SimpleViewHolder<AXSTicket>(R.layout.axs_tickets_selectable_ticket_item, parent) {
        init {
            axsListItemSelectableTicketChecked.setOnClickListener {
                // A tap before any item is bound is ignored.
                if (itemData != null) {
                    model.changeTicketSelection(itemData!!)
                }
            }
        }

        override fun bind(item: AXSTicket) {
            super.bind(item)
            // A transfer start date is kept only if it is set and still in the future. A past or
            // missing date makes the ticket selectable right away.
            val futureTransferStartDate = item.transferStartDate.takeIf { it.date != null && it > AXSTime.now }
            val futureTransferStartDateText = futureTransferStartDate?.format(dateFormatter)?.toUpperCase(Locale.getDefault())

            axsListItemSelectableTicketSection.setPrimaryText(item.section)
            axsListItemSelectableTicketSection.setSecondaryText(item.priceCode)
            axsListItemSelectableTicketRow.text = item.row
            axsListItemSelectableTicketSeat.text = item.seat
            axsListItemSelectableTicketChecked.isChecked = model.isTicketSelected(item)
            // A ticket whose transfer opens later is disabled and shows the date, in upper case
            // for the current locale. A ticket with no such date stays enabled, and its date view
            // is gone.
            axsListItemSelectableTicketChecked.isEnabled = futureTransferStartDateText == null
            axsListItemSelectableSellTransferDate.makeVisibleOrGone(futureTransferStartDateText != null)
            axsListItemSelectableSellTransferDate.text = context?.getString(R.string.axs_transfer_future_transfer_date_format, futureTransferStartDateText)
            itemView.isEnabled = futureTransferStartDateText == null
        }
    }


}
