/*
 * Covers sending tickets from the mobile-ID order to a recipient, and recalling a transfer that is
 * still pending. Failures come from setting the SDK's access token to "expired" and then putting
 * back token. confirm() goes from the recipient form through the review screen to the result
 * dialog and returns that dialog's message. The tests check filling and clearing the recipient
 * form, the refusal and success messages, the pending row in the ticket list, and the orders the
 * backend holds afterwards.
 */
package com.belrelia.sdk.ui.content.tickets.transfer

import android.content.DialogInterface
import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.TestHost
import com.belrelia.sdk.ui.content.tickets.answer
import com.belrelia.sdk.ui.content.tickets.dialogLeft
import com.belrelia.sdk.ui.content.tickets.openOrder
import com.belrelia.sdk.ui.content.tickets.pick
import com.belrelia.sdk.ui.content.tickets.row
import com.belrelia.sdk.ui.content.tickets.signedInAs
import com.belrelia.sdk.ui.content.tickets.tapRow
import com.belrelia.sdk.ui.content.tickets.tapText
import com.belrelia.sdk.ui.content.tickets.texts
import com.belrelia.sdk.ui.content.tickets.tick
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TransferTicketsTest {
    private val host = TestHost().signedInAs("ann@example.com")
    /**
     * Initialised after host, which is already signed in, so this is the working token restored
     * after each forced failure.
     */
    private val token = AXSSDK.accessToken

    @After
    fun tearDown() = host.close()

    private val recipient = listOf(R.id.axsTransferFlashTicketsRecipientFirstName, R.id.axsTransferFlashTicketsRecipientLastName, R.id.axsTransferFlashTicketsRecipientEmail)

    private fun confirm(): String {
        host.tap(R.id.axsTransferFlashTicketsContinueBtn)
        host.tap(R.id.axsTransferDetailsConfirmBtn)
        return host.answer(DialogInterface.BUTTON_NEUTRAL)
    }

    @Test
    fun ticketsGoToARecentContactOrOneTypedWhoReceivesThem() {
        host.openOrder("Hockey Night", R.id.axs_mobile_id)
        AXSSDK.user.accessToken = "expired"
        host.tap(R.id.axsUserMobileIdTransfer)
        // The spoiled token makes the transfer screen's load fail into a banner; after the token
        // is restored, Reload fills the list.
        host.waitFor { host.shown(R.id.axsTransferFlashTicketsBanner) }
        AXSSDK.user.accessToken = token
        host.tapText("Reload")
        host.tick(R.id.axsTransferFlashTicketsList, "F 2")
        host.tap(R.id.axsTransferFlashTicketsContinueBtn)
        // The recent-contacts spinner appears after Continue and is waited for before picking.
        host.waitFor { host.shown(R.id.axsTransferFlashTicketsRecentTransferredContactSpinner) }
        // Picking a recent contact fills all three recipient fields, and Clear empties them again.
        host.pick(R.id.axsTransferFlashTicketsRecentTransferredContactSpinner, "Bob Lane bob@example.com")
        assertEquals(listOf("Bob", "Lane", "bob@example.com"), recipient.map(host::editText))
        host.tap(R.id.axsTransferFlashTicketsClearBtn)
        assertEquals(listOf("", "", ""), recipient.map(host::editText))

        // Each field id is paired with its text and typed in turn.
        recipient.zip(listOf("Ann", "Lee", "ann@example.com")).forEach { (id, text) -> host.type(id, text) }
        // Sending to the signed-in user's own address is refused with this message.
        assertEquals("The tickets could not be transferred.", confirm())
        // Back leaves the review screen for the form, so new recipient details can be typed.
        host.activity.onBackPressed()
        host.idle()
        recipient.zip(listOf("Nia", "Ford", "nia@example.com")).forEach { (id, text) -> host.type(id, text) }
        host.type(R.id.axsTransferFlashTicketsRecipientMessage, "Enjoy the game")
        host.tap(R.id.axsTransferFlashTicketsContinueBtn)
        assertEquals("Review the transfer", host.activity.title)
        // Recipient, message and the chosen seat row are joined with spaces; the seat row reads
        // 112 F 2.
        assertEquals("Nia Ford nia@example.com Enjoy the game 112 F 2", host.texts(host.view(R.id.axsTransferDetailsRecipient)) + " " +
            host.texts(host.view(R.id.axsTransferDetailsMessage)) + " " + host.texts(host.row(R.id.axsTransferDetailsList, "F 2")))
        host.tap(R.id.axsTransferDetailsConfirmBtn)
        // The success message counts one ticket and names the address.
        assertEquals("1 ticket was sent to nia@example.com.", host.answer(DialogInterface.BUTTON_NEUTRAL))
        host.waitFor { host.destination == R.id.axs_your_tickets }
        // The list now holds a pending-transfer row for the recipient, carrying one ticket of the
        // event.
        assertTrue(host.texts(host.row(R.id.axsYourTicketsEvents, "Transfer to Nia pending")).startsWith("1 Hockey Night"))
        // Exactly one backend order is owned by "u6", and it holds only ticket 202.
        assertEquals(listOf("202"), host.backend.tickets.orders.single { it.owner == "u6" }.tickets.map { it.id })
    }

    @Test
    fun aPendingTransferIsRecalledAndItsTicketsComeBack() {
        // Opened straight from the list's pending row, with no order screen first.
        host.tapRow(R.id.axsYourTicketsEvents, "Transfer to Cara pending")
        assertEquals("Transfer", host.activity.title)
        assertEquals("Waiting for the recipient to accept the tickets. Cara Moss cara@example.com",
            host.texts(host.view(R.id.axsTransferDetailsPending)) + " " + host.texts(host.view(R.id.axsTransferDetailsRecipient)))
        AXSSDK.user.accessToken = "expired"
        // Recall fails once with the spoiled token and succeeds after the token is restored.
        host.tap(R.id.axsTransferDetailsRecallBtn)
        assertEquals("The transfer could not be recalled.", host.answer(DialogInterface.BUTTON_NEUTRAL))
        AXSSDK.user.accessToken = token
        host.tap(R.id.axsTransferDetailsRecallBtn)
        assertEquals("The transfer was recalled: the tickets are yours again.", host.answer(DialogInterface.BUTTON_NEUTRAL))
        host.waitFor { host.destination == R.id.axs_your_tickets }
        // Once the success dialog is answered, no dialog stays open.
        assertFalse(host.dialogLeft)
        // The recalled ticket in order o-t is Available again.
        assertEquals("Available", host.backend.tickets.orders.first { it.id == "o-t" }.tickets[0].status)
    }
}
