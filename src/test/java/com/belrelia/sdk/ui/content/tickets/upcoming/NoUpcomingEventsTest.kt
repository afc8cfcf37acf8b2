/*
 * Tests the upcoming-event tab. With an event it opens that order's mobile-ID screen; without one
 * it shows the no-events screen or, when offline, a message. nextEventAfterARestart() clears the
 * activity's ViewModels and holds the backend's lock while it taps the tab and runs its checks, so
 * those checks see the screen before the orders arrive. Tests differ in the account signed in and
 * in the network state.
 */
package com.belrelia.sdk.ui.content.tickets.upcoming

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.WindowManager
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.TestHost
import com.belrelia.sdk.ui.content.tickets.signedInAs
import com.belrelia.sdk.ui.content.tickets.texts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class NoUpcomingEventsTest {
    private val host = TestHost()

    @After
    fun tearDown() = host.close()

    /**
     * The tap is followed by a 300 ms wait, so navigation has settled before any check.
     */
    private fun nextEvent() {
        host.tap(R.id.axs_upcoming_event)
        host.later(300)
    }

    /** Opens the next event with the orders read anew, and runs [whileLoading] before the backend answers. */
    private fun nextEventAfterARestart(whileLoading: () -> Unit) {
        // Clearing the store drops any orders already loaded, so the next screen has to ask the
        // backend again.
        host.activity.viewModelStore.clear()
        // The lock is held across the tap and the checks; once it is released the loading can
        // finish, and the caller goes on to the loaded state.
        synchronized(host.backend) {
            nextEvent()
            whileLoading()
        }
    }

    @Test
    fun theNextEventOpensItsTicketsInUpcomingMode() {
        host.signedInAs("ann@example.com")
        nextEvent()
        assertEquals(R.id.axs_mobile_id, host.destination)
        assertTrue(host.texts(host.view(R.id.axsUserMobileIdLastUpdated)).startsWith("Updated"))
        // In upcoming mode the home button shows a close icon.
        assertEquals(R.drawable.axs_ic_toolbar_close, shadowOf(host.view<android.widget.ImageView>(R.id.axsTicketsDetailsHomeButton).drawable).createdFromResId)
        host.tap(R.id.axsTicketsDetailsHomeButton)
        host.later(300)
        assertEquals(R.id.axs_your_tickets, host.destination)
    }

    @Test
    fun withoutAnEventAMemberSeesItsBarcodeWhileTheOrdersLoadThenThatThereIsNone() {
        host.signedInAs("nia@example.com")
        host.tap(R.id.axs_my_account)
        nextEventAfterARestart {
            assertEquals(R.id.axs_no_upcoming_event, host.destination)
            // While orders load, the member's barcodes show without the no-internet label.
            assertTrue(host.shown(R.id.axsNoUpcomingEventsFsNoInternetBarcodes) && !host.shown(R.id.axsNoUpcomingEventsFsNoInternetLabel))
            assertTrue(host.texts(host.view(R.id.axsNoUpcomingEventsFsNoInternetUserInfo)).startsWith("Nia Ford"))
            // Kotlin's infix and binds tighter than !=, so this reads (flags and FLAG_SECURE) !=
            // 0: the window is secure while the barcode is shown.
            assertTrue(host.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        }
        // Once the orders arrive the barcode view is removed, and the no-events content takes its
        // place.
        host.waitFor { host.activity.findViewById<android.view.View>(R.id.axsNoUpcomingEventsFsNoInternetBarcodes) == null }
        host.waitFor { host.shown(R.id.axsNoUpcomingEventsFsNoEventsSeeAllBtn) }
        assertEquals("Updated just now", host.texts(host.view(R.id.axsNoUpcomingEventsFsNoEventsLastUpdated)))
        host.tap(R.id.axsNoUpcomingEventsFsNoEventsSeeAllBtn)
        // See all starts an external view intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.action)
        host.tap(R.id.axsNoUpcomingEventsFsNoEventsHome)
        host.later(300)
        assertEquals(R.id.axs_your_tickets, host.destination)
    }

    @Test
    fun offlineTheScreenSaysSoWithTheMembersBarcodeIfThereIsOne() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        host.signedInAs("ted@example.com")
        nextEvent()
        host.waitFor { host.shown(R.id.axsNoUpcomingEventsSeeAllBtn) }
        // For this account the screen has an empty title, with the host toolbar still shown.
        assertTrue(host.activity.title.isEmpty() && host.shown(R.id.axsHostToolbar))
        host.activity.onBackPressed()
        host.idle()
        // A disconnected Wi-Fi network becomes the active one, so the restarted screen finds no
        // connection.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false))
        // Checked while the backend is held, so the offline text is what shows before any answer.
        nextEventAfterARestart { assertEquals("You are offline: your next event cannot be shown.", host.texts(host.view(R.id.axsHostNavHost))) }
    }
}
