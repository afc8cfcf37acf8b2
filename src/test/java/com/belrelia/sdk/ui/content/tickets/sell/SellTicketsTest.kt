/*
 * Runs the sell-tickets flow end to end against the test backend: choosing seats, setting price,
 * expiry and split terms, choosing or adding a payment card, then previewing and publishing the
 * listing. sell() signs in, opens the e-tickets order and taps the sell button; terms() fills the
 * second step; next fetches the shared Next button. Each test checks the screen after every step
 * and forces failures by breaking the access token or the web base URL, then restoring it. Each
 * ends by reading what the backend stored. Prices are typed as digits and read back as cents.
 */
package com.belrelia.sdk.ui.content.tickets.sell

import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.RadioGroup
import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.api.ApiType
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.TestHost
import com.belrelia.sdk.ui.content.tickets.agreeToTheHealthRules
import com.belrelia.sdk.ui.content.tickets.all
import com.belrelia.sdk.ui.content.tickets.answer
import com.belrelia.sdk.ui.content.tickets.dialogLeft
import com.belrelia.sdk.ui.content.tickets.openOrder
import com.belrelia.sdk.ui.content.tickets.pick
import com.belrelia.sdk.ui.content.tickets.row
import com.belrelia.sdk.ui.content.tickets.signedInAs
import com.belrelia.sdk.ui.content.tickets.tapText
import com.belrelia.sdk.ui.content.tickets.texts
import com.belrelia.sdk.ui.content.tickets.tick
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SellTicketsTest {
    private val host = TestHost()

    @After
    fun tearDown() = host.close()

    /**
     * A getter rather than a stored value, so each read finds the button as the screen holds it at
     * that moment.
     */
    private val next get() = host.view<android.view.View>(R.id.axsSellTicketsNextBtn)

    /** Opens the sell screen of the e-tickets order of [event], signed in as [email]. */
    private fun sell(email: String, event: String) {
        host.signedInAs(email)
        host.openOrder(event, R.id.axs_e_tickets)
        // Only accounts whose email starts with "ann" go through the health-rules step here; the
        // other account reaches the sell button directly.
        if (email.startsWith("ann")) host.agreeToTheHealthRules()
        host.tap(R.id.axsETicketSellBtn)
    }

    private fun terms(price: String) {
        host.type(R.id.axsSellTicketsPrice, price)
        // The expiry picked here is the one the first test later finds stored in the backend's
        // terms.
        host.pick(R.id.axsSellTicketsExpirationTypeSpinner, "One day before the event")
        host.pick(R.id.axsSellTicketsSplitTypeSpinner, "Any number")
    }

    @Test
    fun ticketsArePricedAndListedWithTheCardChosen() {
        sell("ann@example.com", "Spring Concert")
        // Seat 14 is not yet sellable: its row says from when it can be sold and its checkbox is
        // disabled. Next stays off until a seat is ticked.
        val locked = host.row(R.id.axsSellTicketsList, "14")
        assertTrue(host.texts(locked).startsWith("A 3 14 Can be sold from "))
        assertFalse(locked.findViewById<CheckBox>(R.id.axsListItemSelectableTicketChecked).isEnabled)
        assertFalse(next.isEnabled)
        host.tick(R.id.axsSellTicketsList, "12")
        host.tap(R.id.axsSellTicketsNextBtn)
        // After moving to the terms step the seat list is hidden, and Next is off again until
        // valid terms are filled in.
        assertFalse(host.shown(R.id.axsSellTicketsList) || next.isEnabled)
        assertEquals("Allowed price: $5.00 to $500.00", host.texts(host.view(R.id.axsSellTicketsPriceRange)))
        // Tapping the range explains it in a dialog and leaves the flow on the sell screen.
        host.tap(R.id.axsSellTicketsPriceRange)
        assertEquals("The event organiser sets the range of prices its tickets may be sold on at.", host.answer(DialogInterface.BUTTON_POSITIVE))
        assertEquals(R.id.axs_sell_tickets, host.destination)
        // Typed digits are read as cents: 100000 becomes $1,000.00, twice the $500.00 ceiling, so
        // the field shows the range error. The 2500 typed below becomes $25.00, inside $5.00 to
        // $500.00.
        terms("100000")
        assertEquals("$1,000.00" to "The price is outside the allowed range.", host.editText(R.id.axsSellTicketsPrice) to host.view<TextInputLayout>(R.id.axsSellTicketsPrice).error)
        host.type(R.id.axsSellTicketsPrice, "2500")
        host.tap(R.id.axsSellTicketsNextBtn)

        // Waits for both the card screen and its list to hold the one saved card, since the list
        // may fill after navigation.
        host.waitFor { host.destination == R.id.axs_choose_credit_card && host.view<RadioGroup>(R.id.axsChooseCreditCardList).childCount == 1 }
        // The only saved card is chosen by default.
        assertTrue((host.view<RadioGroup>(R.id.axsChooseCreditCardList).getChildAt(0) as RadioButton).run { isChecked && text == "Visa ending in 4242" })
        host.tap(R.id.axsChooseCreditCardContinueBtn)
        host.waitFor { host.shown(R.id.axsListingDetailsContent) }
        assertEquals("Listing preview", host.activity.title)
        // The seat line is cut out of the content text, between the venue and the expiry line.
        assertEquals("Section A Row 3 Seat 12", host.texts(host.view(R.id.axsListingDetailsContent)).substringAfter("Belrelia Arena, Springfield ").substringBefore(" Ends"))
        // One ticket at $25.00 gives $25.00 - $2.50 - $0.20 - $1.25 = $21.05. This is the same
        // shape as a published listing's breakdown: a tenth as fee, 8% tax on that fee and 5%
        // admission tax.
        assertEquals(listOf("$25.00", "1", "$25.00", "-$2.50", "-$0.20", "-$1.25", "$21.05", "Visa ending in 4242", "Expires 12/30"),
            listOf(R.id.axsListingDetailsMyPrice, R.id.axsListingDetailsQuantity, R.id.axsListingDetailsSubtotal, R.id.axsListingDetailsConnectionFee,
                R.id.axsListingDetailsTaxOnFee, R.id.axsListingDetailsAdmissionTax, R.id.axsListingDetailsTotalPrice,
                R.id.axsListingDetailsCreditCardName, R.id.axsListingDetailsCreditCardExpiration).map { host.texts(host.view(it)) })
        val logo = host.view<ImageView>(R.id.axsListingDetailsCreditCardImg)
        assertTrue(logo.isShown && shadowOf(logo.drawable).createdFromResId == R.drawable.axs_ic_credit_card_visa)
        // A preview has no status and no retract button; the list button is what publishes it.
        assertFalse(host.shown(R.id.axsListingDetailsStatus) || host.shown(R.id.axsListingDetailsRetractBtn))
        host.tap(R.id.axsListingDetailsListBtn)
        assertEquals("Your tickets are on sale.", host.answer(DialogInterface.BUTTON_NEUTRAL))
        host.waitFor { host.destination == R.id.axs_your_tickets }
        val order = host.backend.tickets.orders[0]
        // Ticket 101 alone is listed, and the order's first ticket is now Listed.
        assertEquals(listOf("101") to "Listed", order.listings.single().ticketIds to order.tickets[0].status)
        // The stored expiry is the event start minus 24 × 3 600 000 ms, which is one day and
        // matches the "One day before the event" choice made in terms().
        assertEquals(order.event.startDate.date!! - 24 * 3600_000L, host.backend.selling.terms[order.listings[0].id]!!.expires)
    }

    @Test
    fun aCardIsAddedWithItsFieldsCheckedAndChosen() {
        sell("ann@example.com", "Spring Concert")
        host.tick(R.id.axsSellTicketsList, "12")
        host.tap(R.id.axsSellTicketsNextBtn)
        terms("2500")
        host.tap(R.id.axsSellTicketsNextBtn)
        host.waitFor { host.view<RadioGroup>(R.id.axsChooseCreditCardList).childCount == 1 }
        // Pointing the web API at a loopback port that gives no answer here makes the card form's
        // load fail, so the banner appears. The real URL is restored before Reload.
        AXSSDK.setBaseUrl(ApiType.Web, "http://127.0.0.1:1/")
        host.tap(R.id.axsChooseCreditCardAddBtn)
        assertEquals("Add a card", host.activity.title)
        host.waitFor { host.shown(R.id.axsAddCreditCardBanner) }
        AXSSDK.setBaseUrl(ApiType.Web, host.backend.url)
        host.tapText("Reload")
        val save = host.view<android.view.View>(R.id.axsAddCreditCardSaveBtn)
        host.waitFor { host.shown(R.id.axsAddCreditCardCountrySpinner) }
        // Reads a field's error as a string, or null when it has none.
        fun error(id: Int) = host.view<TextInputLayout>(id).error?.toString()
        host.type(R.id.axsAddCreditCardNumber, "4111")
        host.type(R.id.axsAddCreditCardSecurityCode, "12")
        host.type(R.id.axsAddCreditCardZip, "6")
        host.type(R.id.axsAddCreditCardNameOnCard, "Ann")
        // Typing and then clearing the name is what brings up its Required error in the list
        // checked next.
        host.type(R.id.axsAddCreditCardNameOnCard, "")
        // A too-short number, security code and zip each get their own message.
        assertEquals(listOf("Enter 15 to 16 digits", "Enter 3 to 4 digits", "Enter a valid zip code", "Required"),
            listOf(R.id.axsAddCreditCardNumber, R.id.axsAddCreditCardSecurityCode, R.id.axsAddCreditCardZip, R.id.axsAddCreditCardNameOnCard).map(::error))
        host.type(R.id.axsAddCreditCardNumber, "4111111111111112")
        host.type(R.id.axsAddCreditCardNameOnCard, "Ann Lee")
        host.type(R.id.axsAddCreditCardSecurityCode, "123")
        host.type(R.id.axsAddCreditCardAddress1, "1 Main Street")
        host.type(R.id.axsAddCreditCardCity, "Springfield")
        host.type(R.id.axsAddCreditCardZip, "62701")
        // With the typed fields valid, Save still stays off, because expiry, country and state are
        // not yet chosen.
        assertFalse(save.isEnabled)
        host.tap(R.id.axsAddCreditCardExpirationDate)
        val year = Calendar.getInstance().get(Calendar.YEAR) + 2
        // The expiry dialog holds two pickers, month then year, destructured in that order.
        val (month, years) = host.all<NumberPicker>(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView)
        month.value = 11
        years.value = year
        host.tapDialog(DialogInterface.BUTTON_POSITIVE)
        assertEquals("11/$year", host.texts(host.view(R.id.axsAddCreditCardExpirationDate)))
        host.pick(R.id.axsAddCreditCardCountrySpinner, "United States")
        // Choosing the United States reveals a state spinner, and Save waits for it.
        assertTrue(host.shown(R.id.axsAddCreditCardStateSpinner) && !save.isEnabled)
        host.pick(R.id.axsAddCreditCardStateSpinner, "Illinois")
        assertTrue(save.isEnabled)
        host.tap(R.id.axsAddCreditCardSaveBtn)
        host.waitFor { host.shown(R.id.axsAddCreditCardBanner) }
        // The number 4111111111111112 passes the field checks, but the save is refused and the
        // refusal shows in the banner.
        assertEquals("The card number is not valid.", host.texts(host.view(R.id.axsAddCreditCardBanner)))

        host.type(R.id.axsAddCreditCardNumber, "4111111111111111")
        host.tap(R.id.axsAddCreditCardSaveBtn)
        // A successful save returns to the card list, which now has two cards, with the new one
        // chosen.
        host.waitFor { host.destination == R.id.axs_choose_credit_card && host.view<RadioGroup>(R.id.axsChooseCreditCardList).childCount == 2 }
        val added = host.view<RadioGroup>(R.id.axsChooseCreditCardList).getChildAt(1) as RadioButton
        assertTrue(added.isChecked && added.text == "Visa ending in 1111")
        // The backend kept the last four digits and the month picked in the dialog.
        assertEquals("1111" to 11, host.backend.selling.cards.last().run { lastDigits to expirationMonth })
    }

    @Test
    fun seatsApartAreRefusedAndTicketsNotDigitalAreConvertedFirst() {
        sell("ivy@example.com", "Jazz Night")
        // This order's first step asks for adjacent seats.
        assertEquals("Choose seats that sit side by side.", host.texts(host.view(R.id.axsSellTicketsStepOneDescription)))
        // Seats 1 and 3 of row 7 are not side by side, so Next on the terms step keeps the flow on
        // the sell screen.
        host.tick(R.id.axsSellTicketsList, "7 1")
        host.tick(R.id.axsSellTicketsList, "7 3")
        host.tap(R.id.axsSellTicketsNextBtn)
        terms("2500")
        // This order is priced in pounds: 2500 reads as £25.00.
        assertEquals("£25.00", host.editText(R.id.axsSellTicketsPrice))
        host.tap(R.id.axsSellTicketsNextBtn)
        assertEquals(R.id.axs_sell_tickets, host.destination)
        host.activity.onBackPressed()
        host.idle()
        // Back from the terms step returns to the seat list. Ticking 7 3 again and then 7 2 leaves
        // the pair that the final listing holds.
        assertTrue(host.shown(R.id.axsSellTicketsList))
        host.tick(R.id.axsSellTicketsList, "7 3")
        host.tick(R.id.axsSellTicketsList, "7 2")
        host.tap(R.id.axsSellTicketsNextBtn)
        val token = AXSSDK.accessToken
        AXSSDK.user.accessToken = "expired"
        host.tap(R.id.axsSellTicketsNextBtn)
        // With the token spoiled, the first dialog is accepted; the conversion it leads to then
        // fails with the message checked next.
        host.answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals("The tickets could not be made digital. Please try again later.", host.answer(DialogInterface.BUTTON_NEUTRAL))
        AXSSDK.user.accessToken = token
        host.tap(R.id.axsSellTicketsNextBtn)
        // Retried with the good token, the same notice about converting comes up, and once it is
        // accepted, conversion and preview go through.
        assertEquals("Some of these tickets are not digital yet: they are converted before they are listed.", host.answer(DialogInterface.BUTTON_POSITIVE))

        host.waitFor { host.destination == R.id.axs_listing_details && host.shown(R.id.axsListingDetailsContent) }
        // No dialog is left open once the preview shows.
        assertFalse(host.dialogLeft)
        val tickets = host.backend.tickets.orders.last().tickets
        // The converted ticket now carries id 901 and a barcode issued by the backend.
        assertEquals("901" to "VTX-901", tickets[1].id to tickets[1].barcode)
        // Two tickets at £25.00 give £50.00, a £5.00 fee (a tenth) and a £45.00 total; this order
        // shows no tax-on-fee row and no card section.
        assertEquals(listOf("£50.00", "-£5.00", "£45.00"), listOf(R.id.axsListingDetailsSubtotal, R.id.axsListingDetailsConnectionFee, R.id.axsListingDetailsTotalPrice).map { host.texts(host.view(it)) })
        assertFalse(host.shown(R.id.axsListingDetailsCardInfo) || host.shown(R.id.axsListingDetailsTaxOnFeeLabel))
        // A note about transferring shows in their place.
        assertTrue(host.shown(R.id.axsListingDetailsTransferringNote))
        host.tap(R.id.axsListingDetailsListBtn)
        host.answer(DialogInterface.BUTTON_NEUTRAL)
        // The listing holds both the original ticket 601 and the converted 901.
        assertEquals(listOf("601", "901"), host.backend.tickets.orders.last().listings.single().ticketIds)
    }
}
