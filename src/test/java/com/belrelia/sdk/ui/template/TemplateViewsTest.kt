/*
 * Tests two template views by giving them data and reading back their shown texts and properties.
 * The ticket view shows either the seat line or a general-admission label. The order view's count,
 * status and click listener are each set on their own.
 */
package com.belrelia.sdk.ui.template

import android.view.View
import com.belrelia.sdk.core.models.AXSTicket
import com.belrelia.sdk.core.models.AXSTime
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.TestHost
import com.belrelia.sdk.ui.content.tickets.texts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TemplateViewsTest {
    private val host = TestHost().start()

    @After
    fun tearDown() = host.close()

    /**
     * Only the section, description and general-admission flag vary. When the ticket is not
     * general admission, the fixed "F" and "7" follow the section, as the first check shows.
     */
    private fun ticket(section: String?, description: String?, isGA: Boolean) =
        AXSTicket("1", section, "F", "7", description, isGA, AXSTime(null), AXSTime(null), null, null, AXSTime(null), null)

    @Test
    fun aTicketViewShowsItsSeatOrItsGeneralAdmission() {
        val view = AXSTicketView(host.activity)
        host.activity.setContentView(view)
        view.fromTicket(ticket("112", null, false))
        assertEquals("112 F 7", host.texts(view))
        assertFalse(view.isGA)
        // A blank description on a general-admission ticket leaves only the section shown. A
        // non-blank one becomes sectionGA, as the next case shows.
        view.fromTicket(ticket("Floor", "  ", true))
        assertEquals("Floor", host.texts(view))
        assertTrue(view.isGA)
        view.fromTicket(ticket("Floor", "Standing", true))
        assertEquals("Standing", view.sectionGA)
    }

    @Test
    fun anOrderViewShowsWhatItIsGiven() {
        val view = AXSOrderView(host.activity)
        host.activity.setContentView(view)
        view.setTicketsCount(3)
        view.setEventStatus("Postponed")
        assertEquals(3, view.ticketsCount)
        assertEquals("3 Postponed", host.texts(view))
        view.setTicketsState("Refunded")
        assertEquals("3 Refunded", host.texts(view))
        // Clearing the count and then setting an outline count shows the outline count in its
        // place, and the last state text is kept.
        view.setTicketsCount(null)
        view.setOutlineTicketsCount(2)
        assertNull(view.ticketsCount)
        assertEquals("2 Refunded", host.texts(view))
        var clicked: View? = null
        view.setOnTicketClickListener { clicked = it; Unit }
        view.findViewById<View>(R.id.axsOrderTicketsCountGroup).performClick()
        assertEquals(R.id.axsOrderTicketsCountGroup, clicked?.id)
    }
}
