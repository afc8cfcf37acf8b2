/*
 * Tests the sales balance screen through four parts: a failed load and reload, adding and deleting
 * bank accounts, paying out part of the balance, and a UK account that cannot be managed in the
 * app. Rows are found by a text they contain through helpers from the tickets package. choose()
 * works a drop-down by finding its popup list and clicking the row whose texts equal the option.
 * Screen values are checked against the fake backend's balances and payouts.
 */
package com.belrelia.sdk.ui.content.account

import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.TestHost
import com.belrelia.sdk.ui.content.tickets.row
import com.belrelia.sdk.ui.content.tickets.tapRow
import com.belrelia.sdk.ui.content.tickets.texts
import com.google.android.material.textfield.TextInputLayout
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
class SalesBalanceTest {
    private val host = TestHost()

    @After
    fun tearDown() = host.close()

    /**
     * This reads only the enabled flag.
     */
    private fun enabled(id: Int) = host.view<View>(id).isEnabled

    /**
     * The accounts list also holds the "Add bank account" row, so subtracting one gives the number
     * of bank accounts.
     */
    private fun accounts() = host.view<RecyclerView>(R.id.axsSalesBalanceAccountsList).adapter!!.itemCount - 1

    /** Chooses [text] in the drop-down list of the spinner [spinner]. */
    private fun choose(spinner: Int, text: String) {
        // Tapping the spinner opens its popup, whose content view is a RecyclerView of options.
        host.tap(spinner)
        // If no option matches, firstNotNullOf throws NoSuchElementException.
        val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as RecyclerView
        (0 until list.adapter!!.itemCount).firstNotNullOf { position ->
            list.scrollToPosition(position)
            host.idle()
            list.findViewHolderForAdapterPosition(position)?.itemView?.takeIf { host.texts(it) == text }
        }.performClick()
        // Idling lets the selection take effect before the next field is filled.
        host.idle()
    }

    @Test
    fun addsAndDeletesBankAccountsAndPaysTheBalanceOut() {
        // Removing the entry under key 200L makes the first load fail. The value is kept so the
        // reload can succeed.
        val balance = host.backend.account.balances.remove(200L)!!
        host.myAccountAs("nia@example.com").open(R.id.axsMyAccountSalesBalance, R.id.axs_sales_balance)
        host.waitFor { host.shown(R.id.axsLoadableScreenReloadBtn) }
        host.backend.account.balances[200L] = balance
        host.tap(R.id.axsLoadableScreenReloadBtn)
        host.waitFor { host.shown(R.id.axsSalesBalanceContent) }
        // The title, the account e-mail line and the balance are joined with spaces.
        assertEquals("Sales balance US account nia@example.com $250.00", "${host.activity.title} ${host.text(R.id.axsSalesBalanceEmail)} ${host.text(R.id.axsSalesBalanceAccountsBalance)}")
        // Nia starts with one checking account.
        assertEquals("Checking account ending in 6789", host.texts(host.row(R.id.axsSalesBalanceAccountsList, "6789")))

        host.tapRow(R.id.axsSalesBalanceAccountsList, "Add bank account")
        assertEquals(R.id.axs_add_bank_account, host.destination)
        // An eight-digit routing number fails the nine-digit rule, and a three-digit account
        // number fails the 4-to-17 rule.
        host.type(R.id.axsAddBankAccountRoutingNumber, "02100002")
        host.type(R.id.axsAddBankAccountAccountNumber, "123")
        assertEquals(listOf("Enter 9 digits", "Enter 4 to 17 digits"),
            listOf(R.id.axsAddBankAccountRoutingNumber, R.id.axsAddBankAccountAccountNumber).map { host.view<TextInputLayout>(it).error })
        // The Add button stays disabled while any field is invalid.
        assertFalse(enabled(R.id.axsAddBankAccountAddBtn))
        // The routing number now has nine digits and the account number has eight.
        mapOf(R.id.axsAddBankAccountFirstName to "Nia", R.id.axsAddBankAccountLastName to "Ford", R.id.axsAddBankAccountRoutingNumber to "021000021",
            R.id.axsAddBankAccountAccountNumber to "12345678", R.id.axsAddBankAccountAddress1 to "1 Main St", R.id.axsAddBankAccountCity to "Albany",
            R.id.axsAddBankAccountZipCode to "12207").forEach { (field, text) -> host.type(field, text) }
        choose(R.id.axsAddBankAccountAccountType, "Savings account")
        choose(R.id.axsAddBankAccountAccountState, "New York")
        host.tap(R.id.axsAddBankAccountAddBtn)
        // The test waits for the screen to return with two bank accounts listed.
        host.waitFor { host.destination == R.id.axs_sales_balance && host.shown(R.id.axsSalesBalanceContent) && accounts() == 2 }
        assertEquals("Your bank account was added.", host.text(R.id.axsSalesBalanceBanner))
        // The new row is labelled by type and the last four digits: "12345678" ends in 5678.
        assertEquals("Savings account ending in 5678", host.texts(host.row(R.id.axsSalesBalanceAccountsList, "5678")))
        // The backend stores the state as the code "NY" for "New York".
        assertEquals("NY", balance.bankAccounts.last().state)

        // Edit mode shows Delete disabled and hides Transfer.
        host.tap(R.id.axsSalesBalanceAccountsEditBtn)
        assertTrue(host.shown(R.id.axsSalesBalanceDeleteAccountsBtn) && !enabled(R.id.axsSalesBalanceDeleteAccountsBtn) && !host.shown(R.id.axsSalesBalanceTransferBtn))
        val row = { host.row(R.id.axsSalesBalanceAccountsList, "5678").findViewById<View>(R.id.axsListItemBankAccountGroup) }
        // The first click selects the row and the second deselects it, so Delete is disabled
        // again. The third click selects it for deletion.
        row().performClick()
        host.idle()
        row().performClick()
        host.idle()
        assertFalse(enabled(R.id.axsSalesBalanceDeleteAccountsBtn))
        row().performClick()
        host.tap(R.id.axsSalesBalanceDeleteAccountsBtn)
        // Deleting leaves one account, and Edit and Transfer come back.
        host.waitFor { host.shown(R.id.axsSalesBalanceContent) && accounts() == 1 }
        assertTrue(host.shown(R.id.axsSalesBalanceAccountsEditBtn) && host.shown(R.id.axsSalesBalanceTransferBtn))

        host.open(R.id.axsSalesBalanceTransferBtn, R.id.axs_transfer_balance)
        // The transfer screen shows the balance, the target account and the full amount, 250.00,
        // already filled in.
        assertEquals("$250.00 Checking account ending in 6789 250.00 Transfer balance", host.texts(host.screen!!.requireView()))
        // 300 is more than the 250.00 balance, so the field shows the limit and the button is
        // disabled.
        host.type(R.id.axsTransferBalanceAmount, "300")
        assertEquals("Enter an amount up to $250.00", host.view<TextInputLayout>(R.id.axsTransferBalanceAmount).error)
        assertFalse(enabled(R.id.axsTransferBalanceBtn))
        host.type(R.id.axsTransferBalanceAmount, "100")
        // Sending 100 leaves 250 - 100 = 150, which shows as $150.00 on return.
        host.tap(R.id.axsTransferBalanceBtn)
        host.waitFor { host.destination == R.id.axs_sales_balance && host.text(R.id.axsSalesBalanceAccountsBalance) == "$150.00" }
        assertEquals("Your balance is on its way to your bank account.", host.text(R.id.axsSalesBalanceBanner))
        // The backend records exactly one payout, as the triple 200L, 9001L, 100.0.
        assertEquals(Triple(200L, 9001L, 100.0), host.backend.account.payouts.single())
    }

    @Test
    fun aUkBalanceIsPaidOutOnTheWebsite() {
        // Ola has two balances, so the list screen opens, and the UK one is picked by its e-mail.
        host.myAccountAs("ola@example.com").open(R.id.axsMyAccountSalesBalance, R.id.axs_sales_balances_list)
        host.tapRow(R.id.axsSalesBalancesList, "ola.uk@example.com")
        host.waitFor { host.destination == R.id.axs_sales_balance && host.shown(R.id.axsSalesBalanceContent) }
        assertEquals("UK account ola.uk@example.com £80.00", "${host.text(R.id.axsSalesBalanceEmail)} ${host.text(R.id.axsSalesBalanceAccountsBalance)}")
        // For a UK account the bank-account controls are hidden, and a message shows in their
        // place.
        assertFalse(host.shown(R.id.axsSalesBalanceManageableAccountsGroup))
        assertEquals("The balance of a UK account is paid out on our website.", host.text(R.id.axsSalesBalanceUnmanageableMessage))
        // The link in the message opens the website on the in-app web page screen.
        host.tapLink(R.id.axsSalesBalanceUnmanageableMessage)
        assertEquals(R.id.axs_web_page, host.destination)
        assertEquals("https://www.belrelia.example/uk", shadowOf(host.view<WebView>(R.id.axsWebPage)).lastLoadedUrl)
    }
}
