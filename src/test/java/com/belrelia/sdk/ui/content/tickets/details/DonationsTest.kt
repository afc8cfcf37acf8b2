/*
 * Follows a donation from an order's e-tickets screen, through the donations web page, back to
 * Your Tickets. The page passes its choice to the app through a JavaScript interface named
 * "Android", which the test calls by reflection with a JSON string. Bad JSON keeps confirm
 * disabled, an unknown charity id fails on confirm, and the charity taken from the page's own
 * script succeeds. The backend then marks the order's refund Donated and records the pair of order
 * and charity.
 */
package com.belrelia.sdk.ui.content.tickets.details

import android.webkit.WebView
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.TestHost
import com.belrelia.sdk.ui.content.tickets.agreeToTheHealthRules
import com.belrelia.sdk.ui.content.tickets.openOrder
import com.belrelia.sdk.ui.content.tickets.signedInAs
import com.belrelia.sdk.ui.content.tickets.texts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class DonationsTest {
    /**
     * Signed in at construction, so each test starts on Your Tickets with the orders read.
     */
    private val host = TestHost().signedInAs("ann@example.com")

    @After
    fun tearDown() = host.close()

    @Test
    fun aRefundIsDonatedToTheCharityChosenOnItsPage() {
        host.openOrder("Spring Concert", R.id.axs_e_tickets)
        // The health rules prompt has to be agreed to before the order's buttons are used.
        host.agreeToTheHealthRules()
        host.tap(R.id.axsETicketIdDonateBtn)
        val web = shadowOf(host.view<WebView>(R.id.axsDonationsWebView))
        assertEquals(host.backend.url + "donations", web.lastLoadedUrl)
        val confirm = host.view<android.view.View>(R.id.axsDonationsConfirmBtn)
        fun choose(json: String) {
            web.getJavascriptInterface("Android").let { it.javaClass.getMethod("setSelectedCharity", String::class.java).invoke(it, json) }
            host.idle()
        }
        choose("{not json")
        assertFalse(confirm.isEnabled)
        choose("""{"id":"ch-9"}""")
        host.tap(R.id.axsDonationsConfirmBtn)
        host.waitFor { host.shown(R.id.axsDonationsBanner) }
        assertEquals("Something went wrong. Please try again.", host.texts(host.view(R.id.axsDonationsBanner)))

        // The page source is fetched and the argument of its JSON.stringify call is cut out, so
        // the test sends exactly the charity object the page itself would send.
        choose(URL(web.lastLoadedUrl).readText().substringAfter("JSON.stringify(").substringBefore("))'"))
        host.tap(R.id.axsDonationsConfirmBtn)
        host.waitFor { host.destination == R.id.axs_your_tickets && host.shown(R.id.axsYourTicketsBanner) }
        assertTrue(host.texts(host.view(R.id.axsYourTicketsBanner)).startsWith("Your refund was donated. It feeds families in Springfield."))
        assertEquals("Donated" to listOf("o-e" to "ch-1"), host.backend.tickets.orders[0].refund!!.status to host.backend.selling.donations)
    }
}
