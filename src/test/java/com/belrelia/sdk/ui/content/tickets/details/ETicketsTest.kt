/*
 * Exercises an order's e-tickets screen: the health-rules prompt that hides barcodes until it is
 * agreed, and each ticket's page in the barcode pager with its share, revoke and sell state. It
 * also covers the buttons that open other screens, a refund request and a streamed event. A page
 * is reached by setting the pager's current item and reading the view holder from the pager's
 * inner RecyclerView. The agreement is kept by the backend, so reopening the order does not prompt
 * again.
 */
package com.belrelia.sdk.ui.content.tickets.details

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.text.Spanned
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.TestHost
import com.belrelia.sdk.ui.content.tickets.agreeToTheHealthRules
import com.belrelia.sdk.ui.content.tickets.covidPrompt
import com.belrelia.sdk.ui.content.tickets.openOrder
import com.belrelia.sdk.ui.content.tickets.signedInAs
import com.belrelia.sdk.ui.content.tickets.tapText
import com.belrelia.sdk.ui.content.tickets.texts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ETicketsTest {
    /**
     * Signed in at construction, so each test opens an order from Your Tickets.
     */
    private val host = TestHost().signedInAs("ann@example.com")

    @After
    fun tearDown() = host.close()

    private val pager get() = host.view<ViewPager2>(R.id.axsETicketsBarcodeList)

    /** The barcode page [index], shown. */
    private fun page(index: Int): android.view.View {
        // Switching without smooth scroll and then idling makes the page's view holder exist. The
        // pager's first child is its RecyclerView.
        pager.setCurrentItem(index, false)
        host.idle()
        return (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(index)!!.itemView
    }

    /**
     * A barcode counts as shown only when the image holds a bitmap, not another kind of drawable
     * or none at all.
     */
    private fun hasBarcode(index: Int) = (page(index).findViewById<ImageView>(R.id.axsETicketListItemBarcode).drawable as? BitmapDrawable)?.bitmap != null

    @Test
    fun barcodesShowOnceTheHealthRulesAreAgreedToWithEachTicketsState() {
        host.openOrder("Spring Concert", R.id.axs_e_tickets)
        assertTrue(host.texts(host.covidPrompt!!.window!!.decorView).startsWith("Health and safety To use your tickets, agree to the event's health rules"))
        // Its links are drawn in the alert's link colour, over the theme's.
        val paint = TextPaint().apply { linkColor = Color.GREEN }
        (host.covidPrompt!!.findViewById<TextView>(android.R.id.message)!!.text as Spanned).run { getSpans(0, length, CharacterStyle::class.java).forEach { it.updateDrawState(paint) } }
        // The paint's link colour is preset to green, so a match with axsAlertLinkColor shows the
        // spans write that colour themselves instead of taking the paint's link colour.
        assertEquals(host.activity.getColor(R.color.axsAlertLinkColor), paint.color)
        assertFalse(hasBarcode(0))
        host.agreeToTheHealthRules()
        assertTrue(hasBarcode(0))
        // The agreement reaches the backend asynchronously and is recorded as a pair whose second
        // element is the order id.
        host.waitFor { host.backend.tickets.agreements.any { it.second == "o-e" } }
        assertEquals("3 tickets Ann Lee", host.texts(host.view(R.id.axsETicketTitle)) + " " + host.texts(host.view(R.id.axsETicketUserName)))
        // The first ticket can be shared but not revoked.
        assertTrue(host.shown(R.id.axsETicketShareBtn) && !host.shown(R.id.axsETicketRevokeBtn))

        // Page 1 is the shared ticket. Revoking it asks for confirmation, and once the backend
        // marks it Available and the progress view hides, its barcode shows.
        assertEquals("Shared with Bob (bob@example.com)", host.texts(page(1)))
        host.tap(R.id.axsETicketRevokeBtn)
        assertEquals("Take back the ticket you shared with Bob?", shadowOf(host.dialog).message)
        host.tapDialog(DialogInterface.BUTTON_POSITIVE)
        host.waitFor { host.backend.tickets.orders[0].tickets[1].status == "Available" && !host.shown(R.id.axsETicketRevokeProgress) }
        assertTrue(hasBarcode(1))

        // Page 2's sell button shows a starting price but is disabled, and so is share.
        page(2)
        val sell = host.view<android.view.View>(R.id.axsETicketSellBtn)
        assertTrue(sell.isShown && !sell.isEnabled && host.texts(sell).startsWith("Sell From "))
        assertFalse(host.view<android.view.View>(R.id.axsETicketShareBtn).isEnabled)
        // Reopening the same order after back shows no prompt, because the agreement was kept.
        host.activity.onBackPressed()
        host.later(300)
        host.openOrder("Spring Concert", R.id.axs_e_tickets)
        assertNull(host.covidPrompt)
    }

    @Test
    fun aRefundIsRequestedAndTheOtherButtonsOpenTheirScreens() {
        host.openOrder("Spring Concert", R.id.axs_e_tickets)
        host.agreeToTheHealthRules()
        assertTrue(host.texts(host.view(R.id.axsETicketRefundDeadline)).startsWith("Request a refund by "))
        // Each button navigates to its own screen, and back followed by idle returns before the
        // next tap.
        host.tap(R.id.axsETicketSellBtn)
        assertEquals(R.id.axs_sell_tickets, host.destination)
        host.activity.onBackPressed()
        host.idle()
        host.tap(R.id.axsETicketShareBtn)
        assertEquals(R.id.axs_share_e_tickets, host.destination)
        host.activity.onBackPressed()
        host.idle()
        host.tap(R.id.axsETicketIdDonateBtn)
        assertEquals(R.id.axs_donations, host.destination)
        host.activity.onBackPressed()
        host.idle()
        host.tap(R.id.axsETicketFAQs)
        assertEquals(R.id.axs_web_page, host.destination)
        host.activity.onBackPressed()
        host.idle()

        // Requesting a refund shows a status banner, marks the backend refund Requested, hides the
        // refund and sell buttons, and replaces the barcodes with the invalid-barcode drawable.
        host.tap(R.id.axsETicketRefundRequestBtn)
        host.waitFor { host.shown(R.id.axsETicketOrderStatusBanner) }
        assertEquals("Refund requested: these tickets are no longer valid.", host.texts(host.view(R.id.axsETicketOrderStatusBanner)))
        assertEquals("Requested", host.backend.tickets.orders[0].refund!!.status)
        assertFalse(host.shown(R.id.axsETicketRefundRequestBtn) || host.shown(R.id.axsETicketSellBtn))
        val barcode = page(0).findViewById<ImageView>(R.id.axsETicketListItemBarcode).drawable
        assertEquals(R.drawable.axs_invalid_barcode, shadowOf(barcode).createdFromResId)
    }

    @Test
    fun aStreamedEventOpensItsLivestream() {
        host.openOrder("Festival Stream", R.id.axs_e_tickets)
        // A streamed order shows a livestream line and an empty location, and Watch now opens the
        // stream through an ACTION_VIEW intent.
        assertEquals("1 ticket Ann Lee The livestream has started. Watch now Share", host.texts(host.view(R.id.axsETicketContentContainer)))
        assertEquals("", host.view<TextView>(R.id.axsTicketDetailsEventInfoLocation).text.toString())
        host.tapText("Watch now")
        val stream = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://stream.belrelia.example/festival", stream.action to stream.dataString)
        assertNotNull(stream)
    }
}
