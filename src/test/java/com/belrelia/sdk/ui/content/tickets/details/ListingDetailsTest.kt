/*
 * Drives the listing-details screen of the mixed-tickets order through a failed load and a retry.
 * It then checks the price breakdown and which parts are shown, and retracts the listing after one
 * refused attempt. Each failure is forced by swapping the SDK's access token for "expired", and
 * the saved token is put back before the retry, so every error path is followed by its recovery in
 * order. The end state is read straight from the test backend's order.
 */
package com.belrelia.sdk.ui.content.tickets.details

import android.content.DialogInterface
import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.TestHost
import com.belrelia.sdk.ui.content.tickets.answer
import com.belrelia.sdk.ui.content.tickets.openOrder
import com.belrelia.sdk.ui.content.tickets.signedInAs
import com.belrelia.sdk.ui.content.tickets.tapRow
import com.belrelia.sdk.ui.content.tickets.texts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ListingDetailsTest {
    private val host = TestHost().signedInAs("ann@example.com")

    @After
    fun tearDown() = host.close()

    @Test
    fun aListingIsReviewedAndRetractedOnceWhatFailedIsTriedAgain() {
        host.openOrder("Basketball Final", R.id.axs_mixed_tickets)
        // Saved before the token is spoiled, so later steps can restore a working session.
        val token = AXSSDK.accessToken
        AXSSDK.user.accessToken = "expired"
        // With the spoiled token the details fail to load and the screen offers a reload button
        // instead of its content.
        host.tapRow(R.id.axsMixedTicketsList, "Listed for sale")
        host.waitFor { host.shown(R.id.axsLoadableScreenReloadBtn) }
        AXSSDK.user.accessToken = token
        host.tap(R.id.axsLoadableScreenReloadBtn)
        host.waitFor { host.shown(R.id.axsListingDetailsContent) }
        assertEquals("Your listing", host.activity.title)
        // The figures work out as 2 tickets at $80.00 for $160.00, then $160.00 - $16.00 - $1.28 -
        // $8.00 = $134.72. Here the fee is a tenth of the subtotal, the tax on the fee is 8% of
        // that fee, and the admission tax is 5% of the subtotal.
        assertEquals(listOf("Several sections", "K", "1-2", "$80.00", "2", "$160.00", "-$16.00", "-$1.28", "-$8.00", "$134.72"),
            listOf(R.id.axsListingDetailsSection, R.id.axsListingDetailsRow, R.id.axsListingDetailsSeat, R.id.axsListingDetailsMyPrice,
                R.id.axsListingDetailsQuantity, R.id.axsListingDetailsSubtotal, R.id.axsListingDetailsConnectionFee, R.id.axsListingDetailsTaxOnFee,
                R.id.axsListingDetailsAdmissionTax, R.id.axsListingDetailsTotalPrice).map { host.texts(host.view(it)) })
        assertTrue(host.texts(host.view(R.id.axsListingDetailsExpiration)).startsWith("Ends on "))
        // A listing already on sale hides its status, its card details and the list button, unlike
        // the preview shown in the selling flow.
        assertFalse(host.shown(R.id.axsListingDetailsStatus) || host.shown(R.id.axsListingDetailsCardInfo) || host.shown(R.id.axsListingDetailsListBtn))

        AXSSDK.user.accessToken = "expired"
        host.tap(R.id.axsListingDetailsRetractBtn)
        // The first retract, made with the spoiled token, is refused with a sign-in message and
        // leaves the screen in place for the retry.
        assertEquals("Sign in first", host.answer(DialogInterface.BUTTON_NEUTRAL))
        AXSSDK.user.accessToken = token
        host.tap(R.id.axsListingDetailsRetractBtn)
        assertEquals("Your listing was retracted: the tickets are yours again.", host.answer(DialogInterface.BUTTON_NEUTRAL))
        host.waitFor { host.destination == R.id.axs_your_tickets }
        val order = host.backend.tickets.orders.first { it.id == "o-x" }
        // Both facts go in one pair: the order keeps no listing, and every ticket in it is back to
        // Available.
        assertEquals(emptyList<Any>() to setOf("Available"), order.listings to order.tickets.map { it.status }.toSet())
    }
}
