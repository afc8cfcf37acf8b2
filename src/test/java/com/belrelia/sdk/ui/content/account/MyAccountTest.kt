/*
 * Covers My Account across several accounts: the header and rows shown when signed in and signed
 * out, sign-in and sign-up returning there, the Support, About and biometrics rows, and the sales
 * balance row. Each test signs in on a fresh host through myAccountAs. A test that moves to
 * another account calls AXSSDK.user.logout() first. One header variant joins the greeting with the
 * e-mail, while the other shows only the greeting, as the expected strings show.
 */
package com.belrelia.sdk.ui.content.account

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.webkit.WebView
import androidx.appcompat.widget.SwitchCompat
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.TestHost
import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.ui.content.tickets.tapText
import com.belrelia.sdk.ui.content.tickets.texts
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
class MyAccountTest {
    /**
     * The host starts signed out, and each test picks its own account.
     */
    private val host = TestHost()

    @After
    fun tearDown() = host.close()

    /**
     * This reads only the enabled flag; visibility is checked separately with shown().
     */
    private fun enabled(id: Int) = host.view<View>(id).isEnabled

    @Test
    fun signingOutAndInAgainChangesTheHeaderAndTheRows() {
        // Ted gets the NoFs header, which adds his e-mail after the greeting.
        host.myAccountAs("ted@example.com")
        assertEquals("Hi, Ted ted@example.com", host.text(R.id.axsMyAccountNoFsAuthorizedHeader))
        // Ted's sales balance row is shown but disabled, and no balance area appears.
        assertTrue(enabled(R.id.axsMyAccountInfo) && enabled(R.id.axsMyAccountOrderHistory) && host.shown(R.id.axsMyAccountSalesBalance))
        assertFalse(enabled(R.id.axsMyAccountSalesBalance) || host.shown(R.id.axsMyAccountBalanceRoot))
        assertEquals("Customize your mobile ID", host.text(R.id.axsMyAccountCustomizeLabel))

        host.open(R.id.axsMyAccountInfo, R.id.axs_account_info)
        // Sign-out goes through the Account info menu and comes back to My Account in its
        // signed-out state.
        shadowOf(host.activity).clickMenuItem(R.id.axs_menu_account_info_sign_out)
        host.waitFor { host.shown(R.id.axsMyAccountUnauthorizedHeader) }
        assertEquals("You have signed out.", host.text(R.id.axsMyAccountBanner))
        // When signed out, the account rows are disabled and the sales balance row is hidden.
        assertFalse(enabled(R.id.axsMyAccountInfo) || enabled(R.id.axsMyAccountOrderHistory) || host.shown(R.id.axsMyAccountSalesBalance))
        // The sign-out banner is gone three seconds later.
        host.later(3000)
        assertFalse(host.shown(R.id.axsMyAccountBanner))

        // Ann signs in with her backend password and gets the authorized header, which shows only
        // her first name.
        host.open(R.id.axsMyAccountSignInBtn, R.id.axs_sign_in_fragment)
        host.type(R.id.axsSignInEmail, "ann@example.com")
        host.type(R.id.axsSignInPassword, "Secret123")
        host.tap(R.id.axsSignInBtn)
        host.waitFor { host.destination == R.id.axs_my_account && host.shown(R.id.axsMyAccountAuthorizedHeader) }
        assertEquals("Hi, Ann", host.text(R.id.axsMyAccountAuthorizedHeader))
    }

    @Test
    fun signingUpComesBackSignedIn() {
        // Sign-out is reached from the Account info menu, so that screen is opened before the
        // helper runs.
        host.myAccountAs("ted@example.com")
        host.open(R.id.axsMyAccountInfo, R.id.axs_account_info)
        host.signOutAndSignUp()
        // The new account, Zoe, gets the NoFs header with her e-mail.
        assertEquals("Hi, Zoe zoe@example.com", host.text(R.id.axsMyAccountNoFsAuthorizedHeader))
    }

    @Test
    fun theRowsOpenSupportAboutAndTheBiometricSetting() {
        host.myAccountAs("ann@example.com")
        // Support opens no screen in the app. It starts an ACTION_VIEW intent for the help page,
        // read back from Robolectric's started activities.
        host.tap(R.id.axsMyAccountSupport)
        val browser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://www.belrelia.example/us/help", browser.action to browser.dataString)

        host.open(R.id.axsMyAccountAbout, R.id.axs_account_about)
        // The title is followed by every text in the About view, in order.
        assertEquals("About SDK version 4.15.4 Terms and conditions Privacy policy", "${host.activity.title} ${host.texts(host.screen!!.requireView())}")
        host.open(R.id.axsAccountAboutPrivacy, R.id.axs_web_page)
        // Each legal page loads in the web view from the backend's base URL with region US. The
        // test waits because the load does not finish within the tap.
        host.waitFor { shadowOf(host.view<WebView>(R.id.axsWebPage)).lastLoadedUrl == host.backend.url + "pages/privacy?region=US" }
        assertEquals("Privacy policy", host.activity.title)
        host.back(R.id.axs_account_about)
        host.open(R.id.axsAccountAboutTerms, R.id.axs_web_page)
        host.waitFor { shadowOf(host.view<WebView>(R.id.axsWebPage)).lastLoadedUrl == host.backend.url + "pages/terms?region=US" }
        host.back(R.id.axs_account_about)
        host.back(R.id.axs_my_account)
        // Back on My Account, the test waits for the biometrics switch to show before reading it.
        host.waitFor { host.shown(R.id.axsMyAccountBiometrics) }

        val biometrics = host.view<SwitchCompat>(R.id.axsMyAccountBiometrics)
        assertTrue(host.shown(R.id.axsMyAccountAppSettingsLabel) && !biometrics.isChecked)
        // A tap alone does not turn biometrics on; only the dialog's positive button does. Turning
        // it off needs no dialog.
        host.tap(R.id.axsMyAccountBiometrics)
        assertFalse(biometrics.isChecked)
        host.tapDialog(DialogInterface.BUTTON_POSITIVE)
        assertTrue(biometrics.isChecked)
        host.tap(R.id.axsMyAccountBiometrics)
        assertFalse(biometrics.isChecked)
    }

    @Test
    fun theSalesBalanceRowShowsOneMembersBalanceOrHowManyMembers() {
        // Nia has one balance, so the row shows its amount and opens the sales balance screen
        // directly.
        host.myAccountAs("nia@example.com")
        host.waitFor { host.text(R.id.axsMyAccountSalesBalanceValue) == "$250.00" }
        host.open(R.id.axsMyAccountSalesBalance, R.id.axs_sales_balance)

        // Logging out first lets myAccountAs sign in afresh as the next account.
        AXSSDK.user.logout()
        host.myAccountAs("ola@example.com")
        // Ola has two balances, so the row shows a count and opens the list screen instead.
        host.waitFor { host.text(R.id.axsMyAccountSalesBalanceValue) == "2 accounts" }
        host.open(R.id.axsMyAccountSalesBalance, R.id.axs_sales_balances_list)
        // The list shows each of Ola's accounts by name and e-mail.
        assertEquals("Sales balances Ola Berg ola@example.com Ola Berg ola.uk@example.com", "${host.activity.title} ${host.texts(host.screen!!.requireView())}")

        AXSSDK.user.logout()
        host.myAccountAs("ann@example.com")
        // Ann has no balance, so the row is disabled and no balance area shows.
        assertFalse(enabled(R.id.axsMyAccountSalesBalance) || host.shown(R.id.axsMyAccountBalanceRoot))
    }

    @Test
    fun aBalanceThatCannotBeReadShowsTheBannerWithRefresh() {
        // Taking out the entry under key 200L makes Nia's balance fail to load. The removed value
        // is kept so it can be put back.
        val balance = host.backend.account.balances.remove(200L)!!
        host.myAccountAs("nia@example.com")
        host.waitFor { host.shown(R.id.axsMyAccountBanner) }
        // The banner ends in a Refresh action, and the value view stays hidden while the banner
        // shows.
        assertEquals("Your sales balance could not be loaded. Refresh", host.text(R.id.axsMyAccountBanner))
        assertFalse(host.shown(R.id.axsMyAccountSalesBalanceValue))
        // With the entry restored, Refresh loads the amount and the banner goes away.
        host.backend.account.balances[200L] = balance
        host.tapText("Refresh")
        host.waitFor { host.text(R.id.axsMyAccountSalesBalanceValue) == "$250.00" }
        assertFalse(host.shown(R.id.axsMyAccountBanner))
    }
}
