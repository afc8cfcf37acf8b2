/*
 * Walks the order screens reached from the ticket list. It covers each kind of order opening its
 * own destination, the mixed order's grouped rows, the mobile-ID screen with its seat and action
 * buttons, and the e-ticket frame with its event info, card back and brightness handling. Each
 * test opens an order through the shared host and moves by taps and back presses, asserting the
 * navigation destination after each move. back() pairs a back press with a 300 ms wait, so the
 * next destination check sees a settled screen.
 */
package com.belrelia.sdk.ui.content.tickets.details

import android.content.DialogInterface
import android.content.Intent
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.TestHost
import com.belrelia.sdk.ui.content.tickets.agreeToTheHealthRules
import com.belrelia.sdk.ui.content.tickets.openOrder
import com.belrelia.sdk.ui.content.tickets.row
import com.belrelia.sdk.ui.content.tickets.signedInAs
import com.belrelia.sdk.ui.content.tickets.tapRow
import com.belrelia.sdk.ui.content.tickets.tapText
import com.belrelia.sdk.ui.content.tickets.texts
import com.belrelia.sdk.ui.content.tickets.details.transferred.TransferDetailsViewModel
import com.belrelia.sdk.ui.base.utils.getViewModel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OrderScreensTest {
    private val host = TestHost().signedInAs("ann@example.com")

    @After
    fun tearDown() = host.close()

    private fun back() {
        host.activity.onBackPressed()
        host.later(300)
    }

    @Test
    fun eachOrderOpensItsScreenAndTheScreenLeavesWithIt() {
        // Each of the three order kinds lands on its own destination, and back from any of them
        // returns to the ticket list.
        host.openOrder("Spring Concert", R.id.axs_e_tickets)
        back()
        assertEquals(R.id.axs_your_tickets, host.destination)
        host.openOrder("Hockey Night", R.id.axs_mobile_id)
        back()
        host.openOrder("Basketball Final", R.id.axs_mixed_tickets)
        back()
        assertEquals(R.id.axs_your_tickets, host.destination)
        // A pending-transfer row leads to transfer details rather than to an order screen; the
        // non-null back-stack arguments show it was opened with data.
        host.tapRow(R.id.axsYourTicketsEvents, "Transfer to Cara pending")
        assertEquals(R.id.axs_transfer_details, host.destination)
        val transfer = host.navController.getBackStackEntry(R.id.axs_transfer_details).arguments
        assertTrue(transfer != null)
    }

    @Test
    fun mixedTicketsListTheAvailableAndListedGroups() {
        host.openOrder("Basketball Final", R.id.axs_mixed_tickets)
        assertEquals("Your tickets", host.activity.title)
        // The order header inside the mixed view keeps its ticket count hidden; the counts appear
        // instead at the start of each group row, as the next two checks read.
        assertFalse(host.view<android.view.View>(R.id.axsMixedTicketsOrder).findViewById<android.view.View>(R.id.axsOrderTicketsCount).isShown)
        // Row text starts with the ticket count, then the section and row, then the group's state:
        // two available seats in 210 B, and two listed ones over several sections in row K.
        assertTrue(host.texts(host.row(R.id.axsMixedTicketsList, "Available")).startsWith("2 210 B Available"))
        assertTrue(host.texts(host.row(R.id.axsMixedTicketsList, "Listed for sale")).startsWith("2 Several sections K Listed"))
        host.tapRow(R.id.axsMixedTicketsList, "Listed for sale")
        assertEquals(R.id.axs_listing_details, host.destination)
        back()
        host.tapRow(R.id.axsMixedTicketsList, "Available")
        // The available group leads to the mobile-ID screen, which is waited for rather than
        // checked at once.
        host.waitFor { host.destination == R.id.axs_mobile_id }
    }

    @Test
    fun mobileIdShowsTheMemberTheSeatsAndTheirButtons() {
        host.openOrder("Hockey Night", R.id.axs_mobile_id)
        val details = host.view<android.view.View>(R.id.axsMobileIdTicketsView)
        assertTrue(host.texts(host.view(R.id.axsUserMobileIdHeader)).startsWith("Ann Lee 2 tickets"))
        assertTrue(host.texts(host.view(R.id.axsUserMobileIdBarcode)).startsWith("Ann Lee"))
        // The seat code from the ticket appears somewhere in the seat list's text.
        assertTrue("SEAT-201" in host.texts(details))
        assertFalse(host.shown(R.id.axsMobileIdRefundRequestBtn))
        // Seat F 2 has not been scanned, so asking for its barcode only brings up a dialog saying
        // the gate scan comes first.
        val unscanned = host.row(R.id.axsMobileIdContentList, "F 2")
        unscanned.findViewById<android.view.View>(R.id.axsTicketDetailsItemDigitalSeatShowBtn).performClick()
        host.waitFor { org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("Your seat barcode is not available yet: scan your mobile ID at the gate first.", shadowOf(host.dialog).message)
        host.tapDialog(DialogInterface.BUTTON_POSITIVE)

        host.tap(R.id.axsUserMobileIdTransfer)
        assertEquals(R.id.axs_transfer_flash_tickets, host.destination)
        back()
        host.waitFor { host.destination == R.id.axs_mobile_id }
        host.tap(R.id.axsUserMobileIdSell)
        // Selling without a bank account first shows this prompt, and its positive button still
        // moves on to the sell screen.
        assertEquals("Add a bank account to be paid for the tickets you sell.", shadowOf(host.dialog).message)
        host.tapDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals(R.id.axs_sell_tickets, host.destination)
    }

    @Test
    fun theTicketDetailsFrameShowsTheEventAndTheCardsBackAtFullBrightness() {
        host.openOrder("Spring Concert", R.id.axs_e_tickets)
        host.agreeToTheHealthRules()
        // Opening the e-ticket expands the bottom sheet and sets the window to full brightness.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, BottomSheetBehavior.from(host.view<android.view.View>(R.id.axsETicketBottomSheet)).state)
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, host.activity.window.attributes.screenBrightness)
        assertTrue(host.texts(host.view(R.id.axsTicketDetailsEventInfoGroup)).contains("Spring Concert Presented by Belrelia Live with The Openers Belrelia Arena, Springfield, IL"))
        assertTrue(host.texts(host.view(R.id.axsTicketsDetailsEventShortInfoGroup)).endsWith("· Belrelia Arena"))
        host.tap(R.id.axsTicketDetailsEventInfoLocateBtn)
        // The locate button starts a geo: view intent whose URI begins with the venue's latitude
        // and longitude.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString!!.startsWith("geo:39.78,-89.65"))

        host.tap(R.id.axsTicketDetailsEventBackInfo)
        // The 500 ms wait lets the flip to the card back finish before the visibility of front and
        // back is checked.
        host.later(500)
        assertTrue(host.shown(R.id.axsETicketContentBack) && !host.shown(R.id.axsETicketContent))
        assertEquals("Doors open an hour before.\nSee the house rules.", host.texts(host.view(R.id.axsETicketContentBackContent)))
        // Following the link in the back text opens the in-app web page. Leaving the ticket frame
        // puts the brightness override back to none.
        host.tapLink(R.id.axsETicketContentBackContent)
        assertEquals(R.id.axs_web_page, host.destination)
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, host.activity.window.attributes.screenBrightness)
        back()
        // Back from the web page returns to the card back, not the front, so the flipped state
        // survives the round trip.
        assertTrue(host.shown(R.id.axsETicketContentBack))
        host.tap(R.id.axsTicketsDetailsHomeButton)
        host.later(300)
        assertEquals(R.id.axs_your_tickets, host.destination)
    }
}
