/*
 * Checks that Order history shows a reload button when loading fails, and that after a reload it
 * lists orders in a fixed event order. Each row's texts are read by scrolling the RecyclerView to
 * that position and letting the host go idle, so every row is bound before it is read.
 */
package com.belrelia.sdk.ui.content.account

import androidx.recyclerview.widget.RecyclerView
import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.TestHost
import com.belrelia.sdk.ui.content.tickets.texts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OrderHistoryTest {
    private val host = TestHost().myAccountAs("ann@example.com")

    @After
    fun tearDown() = host.close()

    @Test
    fun aFailedLoadOffersRetryThenTheOrdersShowNewestEventFirst() {
        // The working token is saved so it can be restored before the retry.
        val token = AXSSDK.accessToken
        // An invalid token makes the first load fail.
        AXSSDK.user.accessToken = "expired"
        host.open(R.id.axsMyAccountOrderHistory, R.id.axs_order_history)
        host.waitFor { host.shown(R.id.axsLoadableScreenReloadBtn) }
        assertEquals("Order history", host.activity.title)

        AXSSDK.user.accessToken = token
        host.tap(R.id.axsLoadableScreenReloadBtn)
        host.waitFor { host.shown(R.id.axsOrderHistoryOrdersList) }
        val list = host.view<RecyclerView>(R.id.axsOrderHistoryOrdersList)
        // Without scrolling and idling, a position off screen has no view holder, and !! would
        // throw.
        val rows = (0 until list.adapter!!.itemCount).map {
            list.scrollToPosition(it)
            host.idle()
            host.texts(list.findViewHolderForAdapterPosition(it)!!.itemView)
        }
        val events = listOf("Comedy Show", "Basketball Final", "Spring Concert", "Hockey Night", "Festival Stream")
        // Each row is mapped to the first event name it contains, and the result must equal the
        // events in this order.
        assertEquals(events, rows.map { row -> events.first { it in row } })
        // The first row opens with an order header, while the second has none and holds only the
        // event and venue.
        assertTrue(rows[0].startsWith("Order O-T · ") && rows[0].endsWith("Comedy Show Little Theatre, Springfield IL"))
        assertTrue(rows[1].endsWith("Basketball Final Belrelia Arena, Springfield IL") && !rows[1].startsWith("Order"))
    }
}
