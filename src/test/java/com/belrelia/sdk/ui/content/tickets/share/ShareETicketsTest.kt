/*
 * Exercises sharing e-tickets with a person picked from the device's contacts, and the paths where
 * no contact is read. Contacts is a ContentProvider that share() registers under the contacts
 * authority; it answers both the contact lookup and the e-mail lookup from fixed rows.
 * addFromContacts() taps the button, checks the launched pick intent and feeds a result back, so
 * the share screen then queries the provider. The main test shares, fails once with a spoiled
 * token, succeeds, and then reopens the order to see the ticket marked as shared.
 */
package com.belrelia.sdk.ui.content.tickets.share

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.TestHost
import com.belrelia.sdk.ui.content.tickets.agreeToTheHealthRules
import com.belrelia.sdk.ui.content.tickets.answer
import com.belrelia.sdk.ui.content.tickets.dialogLeft
import com.belrelia.sdk.ui.content.tickets.openOrder
import com.belrelia.sdk.ui.content.tickets.row
import com.belrelia.sdk.ui.content.tickets.signedInAs
import com.belrelia.sdk.ui.content.tickets.texts
import com.belrelia.sdk.ui.content.tickets.tick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The device's contacts: Zoe Ann Park, with her e-mail address, and one with no name. */
class Contacts : ContentProvider() {
    /**
     * Paths containing "emails" get a one-column cursor holding the address only when the single
     * selection argument is "7"; more than one argument makes single() throw. Any other path
     * returns one row of name and id taken from the last segment, with a null name for every id
     * but 7.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        if (uri.path!!.contains("emails")) MatrixCursor(arrayOf("data1")).apply { if (args?.single() == "7") addRow(arrayOf("zoe@example.com")) }
        else MatrixCursor(arrayOf("display_name", "_id")).apply { addRow(arrayOf(if (uri.lastPathSegment == "7") "Zoe Ann Park" else null, uri.lastPathSegment)) }

    /**
     * Setup always succeeds; the write methods below change nothing and report no rows.
     */
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class ShareETicketsTest {
    private val host = TestHost().signedInAs("ann@example.com")
    /**
     * The application shadow grants permissions and records the activities started from it.
     */
    private val app = shadowOf(RuntimeEnvironment.getApplication())
    /**
     * First name, last name and e-mail fields, in the same order as the expected texts compared
     * against them.
     */
    private val recipient = listOf(R.id.axsShareETicketsRecipientFirstName, R.id.axsShareETicketsRecipientLastName, R.id.axsShareETicketsRecipientEmail)

    @After
    fun tearDown() = host.close()

    private fun share() {
        // Registered before the share screen opens, so the lookups made after a pick reach this
        // provider.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        host.openOrder("Spring Concert", R.id.axs_e_tickets)
        host.agreeToTheHealthRules()
        host.tap(R.id.axsETicketShareBtn)
    }

    /** Taps "Add from contacts" and answers the contact picker with [result], the contact [id]. */
    private fun addFromContacts(result: Int, id: String = "7") {
        host.tap(R.id.axsShareETicketsRecipientAddFromContactsBtn)
        // The pick is started for a result, so it is read from the activity's shadow rather than
        // from the application's.
        val pick = shadowOf(host.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK to ContactsContract.Contacts.CONTENT_URI, pick.intent.action to pick.intent.data)
        // The result URI ends in the contact id, which Contacts.query reads as the last path
        // segment.
        shadowOf(host.activity).receiveResult(pick.intent, result, Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id)))
        // Lets the result be handled before the caller checks the fields.
        host.idle()
    }

    @Test
    fun eTicketsAreSharedWithAContactOfTheDeviceAndShowAsForwarded() {
        // With READ_CONTACTS already granted, the button goes straight to the picker.
        app.grantPermissions(Manifest.permission.READ_CONTACTS)
        share()
        // As in the sell list, seat 14 is not shareable yet, and its row says from when.
        assertTrue(host.texts(host.row(R.id.axsShareETicketsList, "14")).startsWith("A 3 14 Can be shared from "))
        host.tick(R.id.axsShareETicketsList, "12")
        // A ticked seat is not enough: Continue waits for a recipient.
        assertFalse(host.view<android.view.View>(R.id.axsShareETicketsContinueBtn).isEnabled)
        addFromContacts(Activity.RESULT_OK)
        // The contact's three-word name fills the first and last name fields with its first and
        // last words.
        assertEquals(listOf("Zoe", "Park", "zoe@example.com"), recipient.map(host::editText))
        host.tap(R.id.axsShareETicketsContinueBtn)
        // The recipient and ticket texts are joined with a space so they can be compared in one
        // check.
        assertEquals("To Zoe Park (zoe@example.com) Section A, row 3, seat 12", host.texts(host.view(R.id.axsReviewShareRecipient)) + " " + host.texts(host.view(R.id.axsReviewShareTickets)))
        val token = AXSSDK.accessToken
        AXSSDK.user.accessToken = "expired"
        host.tap(R.id.axsReviewShareBtn)
        assertEquals("The tickets could not be shared.", host.answer(DialogInterface.BUTTON_NEUTRAL))
        AXSSDK.user.accessToken = token
        host.tap(R.id.axsReviewShareBtn)
        // Waits both for the ticket list and for the app view model to finish loading order
        // history, so the reopened order shows its new state.
        host.waitFor { host.destination == R.id.axs_your_tickets && !host.activity.run { com.belrelia.sdk.ui.base.utils.getViewModel(this, com.belrelia.sdk.ui.base.data.models.AppViewModel::class, null).isOrderHistoryLoading } }
        assertFalse(host.dialogLeft)
        host.openOrder("Spring Concert", R.id.axs_e_tickets)
        val page = (host.view<ViewPager2>(R.id.axsETicketsBarcodeList).getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(0)!!.itemView
        // The first barcode page now names the recipient by first name.
        assertEquals("Shared with Zoe (zoe@example.com)", host.texts(page))
        assertEquals("Shared", host.backend.tickets.orders[0].tickets[0].status)
    }

    @Test
    fun noContactIsReadWithoutThePermissionOrAPick() {
        share()
        host.tap(R.id.axsShareETicketsRecipientAddFromContactsBtn)
        // Without the permission, the button first starts the permission request, which is
        // answered here as denied.
        val ask = shadowOf(host.activity).nextStartedActivityForResult.intent
        shadowOf(host.activity).receiveResult(ask, Activity.RESULT_OK, Intent().putExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS, arrayOf(Manifest.permission.READ_CONTACTS))
            .putExtra(RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, intArrayOf(PackageManager.PERMISSION_DENIED)))
        host.idle()
        // A denial starts no picker.
        assertNull(shadowOf(host.activity).nextStartedActivityForResult)
        app.grantPermissions(Manifest.permission.READ_CONTACTS)
        // A cancelled pick, and a contact with no name or e-mail, both leave the fields empty.
        addFromContacts(Activity.RESULT_CANCELED)
        addFromContacts(Activity.RESULT_OK, "8")
        assertEquals(listOf("", "", ""), recipient.map(host::editText))
        // An empty e-mail coming from the contact raises no field error.
        assertNull(host.view<com.google.android.material.textfield.TextInputLayout>(R.id.axsShareETicketsRecipientEmail).error)
    }
}
