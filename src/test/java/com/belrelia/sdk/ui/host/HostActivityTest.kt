/*
 * Checks that the host screen reacts to in-app broadcasts: the my-account one changes the shown
 * destination, and the see-all-offers one starts a view intent for a web page.
 */
package com.belrelia.sdk.ui.host

import android.content.Intent
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.TestHost
import com.belrelia.sdk.ui.base.data.InAppBroadcast
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HostActivityTest {
    /**
     * JUnit makes a new instance for each test method, so every test starts its own host, and
     * tearDown closes it.
     */
    private val host = TestHost().start()

    @After
    fun tearDown() = host.close()

    @Test
    fun theScreensBroadcastsOpenMyAccountAndTheOffers() {
        InAppBroadcast.NavigateToMyAccount.send(host.activity)
        host.idle()
        assertEquals(R.id.axs_my_account, host.destination)
        InAppBroadcast.SeeAllOffers.send(host.activity)
        host.idle()
        // The offers broadcast leaves the app, so the check reads the next activity the
        // application recorded as started, through Robolectric's shadow.
        val browser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://www.belrelia.example/us", browser.action to browser.dataString)
    }
}
