/*
 * Checks the Your Tickets screen: reaching it by signing in, the order rows in its two tabs, and
 * the banner for load failures, offline state, an unverified e-mail and donations. The host is not
 * started at construction. Tests either start it or call signedInAs, which starts it and waits
 * until the orders are read. Failures are caused by swapping the shared AXSSDK access token or the
 * shadow network state and then reopening the screen, which reads the orders again. The token must
 * be restored before a retry can succeed.
 */
package com.belrelia.sdk.ui.content.tickets

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.webkit.WebView
import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.models.AXSCharity
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.TestHost
import com.belrelia.sdk.ui.template.mobileid.AXSMobileIdView
import com.belrelia.sdk.ui.template.tickets.AXSYourTicketsView
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class YourTicketsTest {
    /**
     * Left unstarted, so each test chooses how to open it.
     */
    private val host = TestHost()

    @After
    fun tearDown() = host.close()

    /**
     * The banner's texts are joined with spaces, so links and buttons inside it read inline with
     * the message.
     */
    private fun banner() = host.texts(host.view(R.id.axsYourTicketsBanner))

    /** Leaves Your Tickets and comes back, which reads the orders again. */
    private fun reopen() {
        // Switching tabs away and back makes the screen read the orders again, and the wait lets
        // the banner settle.
        host.tap(R.id.axs_my_account)
        host.tap(R.id.axs_your_tickets)
        host.waitFor { host.shown(R.id.axsYourTicketsBanner) }
    }

    @Test
    fun aSignedOutUserSignsInAndSeesTheirOrdersInTheirTabs() {
        host.start()
        assertEquals(R.id.axs_sign_in_fragment, host.destination)
        host.signedInAs("ann@example.com")
        assertEquals("Your Tickets", host.activity.title)
        assertTrue(host.shown(R.id.axsHostBottomBar))
        // Each row's text begins with the ticket count and then the event name, and a pending
        // transfer row is found by its status text.
        assertTrue(host.texts(host.row(R.id.axsYourTicketsEvents, "Spring Concert")).startsWith("3 Spring Concert"))
        assertTrue(host.texts(host.row(R.id.axsYourTicketsEvents, "Transfer to Cara pending")).startsWith("1 Comedy Show"))
        // The second tab hides the events list and shows shared tickets in their own list.
        host.view<TabLayout>(R.id.axsYourTicketsTabs).getTabAt(1)!!.select()
        assertFalse(host.shown(R.id.axsYourTicketsEvents))
        assertTrue(host.texts(host.row(R.id.axsYourTicketsShared, "Shared with Bob")).startsWith("1 Spring Concert"))
    }

    @Test
    fun cancellingTheSignInLeavesTheSdk() {
        host.start()
        // Closing sign-in finishes the activity, which leaves the SDK.
        host.tap(R.id.axsSignInCloseBtn)
        assertTrue(host.activity.isFinishing)
    }

    @Test
    fun aFailedReadOffersAReloadOrOfflineTheMobileId() {
        host.signedInAs("ann@example.com")
        val token = AXSSDK.accessToken
        // An invalid token makes the reread fail and the banner offers a retry. The retry succeeds
        // only after the token is put back.
        AXSSDK.user.accessToken = "expired"
        reopen()
        assertEquals("Your tickets could not be loaded. Tap to try again.", banner())
        AXSSDK.user.accessToken = token
        host.tap(R.id.axsYourTicketsBanner)
        host.waitFor { host.ordersRead && !host.shown(R.id.axsYourTicketsBanner) }

        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With a disconnected wifi network and a failing read, the banner reports offline and
        // offers a Mobile ID link instead of a reload.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false))
        AXSSDK.user.accessToken = "expired"
        reopen()
        assertEquals("You are offline: your tickets cannot be updated. Mobile ID", banner())
        // tapText searches only under the banner, so the match is its link. The panel then opens
        // while the banner stays, holding one Mobile ID item for the user.
        host.tapText("Mobile ID", host.view(R.id.axsYourTicketsBanner))
        assertTrue(host.shown(R.id.axsYourTicketsMobileIdPanel) && host.shown(R.id.axsYourTicketsBanner))
        assertEquals(1, host.view<AXSMobileIdView>(R.id.axsYourTicketsMobileId).itemsCount)
        assertTrue("Ann Lee" in host.texts(host.view(R.id.axsYourTicketsMobileId)))
    }

    @Test
    fun theBannersAskToVerifyTheEmailAndTellOfADonation() {
        host.signedInAs("ann@example.com")
        // Marking the backend account unverified and reloading the account makes the reopened
        // screen ask for verification.
        host.backend.auth.users.getValue("u1").emailVerified = false
        runBlocking { AXSSDK.user.reloadAccount() }
        reopen()
        assertEquals("Verify your e-mail address to use your tickets. Send e-mail", banner())
        host.tapText("Send e-mail")
        host.waitFor { banner() == "We sent you a verification e-mail." }
        assertEquals("ann@example.com", host.backend.auth.outbox.single().to)
        // The confirmation banner hides by itself, and three seconds of later is enough for it to
        // disappear.
        host.later(3000)
        assertFalse(host.shown(R.id.axsYourTicketsBanner))

        // notify pushes a RefundDonated notification straight to the view. The banner joins the
        // charity's message with a Learn more link, and the link opens the charity page in the web
        // screen.
        host.view<AXSYourTicketsView>(R.id.axsYourTicketsView).notify(Tickets.Notification.RefundDonated(AXSCharity("c1", "Stage Aid", "Thank you for helping Stage Aid.", "https://stageaid.example")))
        host.idle()
        assertEquals("Your refund was donated. Thank you for helping Stage Aid.Learn more", banner())
        host.tapLink(R.id.axsYourTicketsBanner)
        assertEquals(R.id.axs_web_page, host.destination)
        assertEquals("https://stageaid.example", shadowOf(host.view<WebView>(R.id.axsWebPage)).lastLoadedUrl)
    }

    @Test
    fun theMenuOpensTheTermsAndSignsOut() {
        host.signedInAs("ann@example.com")
        // Menu items are clicked through the activity shadow, and the terms item loads the terms
        // page with region US.
        shadowOf(host.activity).clickMenuItem(R.id.axs_menu_your_tickets_terms_conditions)
        host.idle()
        assertEquals("Terms and conditions", host.activity.title)
        host.waitFor { shadowOf(host.view<WebView>(R.id.axsWebPage)).lastLoadedUrl == host.backend.url + "pages/terms?region=US" }
        host.activity.onBackPressed()
        host.idle()
        // Sign out from the menu lands on My Account and signs the user out, and Your Tickets then
        // sends back to sign-in.
        shadowOf(host.activity).clickMenuItem(R.id.axs_menu_your_tickets_sign_out)
        host.idle()
        assertEquals(R.id.axs_my_account, host.destination)
        assertFalse(AXSSDK.user.isSignedIn)
        host.tap(R.id.axs_your_tickets)
        assertEquals(R.id.axs_sign_in_fragment, host.destination)
    }
}
