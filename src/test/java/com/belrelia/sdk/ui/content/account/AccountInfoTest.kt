/*
 * Drives the Account info screen with a Robolectric host and checks each outcome both on screen
 * and in the fake backend the host holds. Every test starts from My Account signed in as Ann with
 * Account info already open. The tests cover saving a zip code, unlinking and relinking Facebook,
 * and a fresh sign-up. The host stays open for the whole test and is closed after it.
 */
package com.belrelia.sdk.ui.content.account

import android.content.DialogInterface
import android.view.View
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.TestHost
import com.google.android.material.textfield.TextInputLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountInfoTest {
    /**
     * This is built for each test instance, so each test begins on Account info for Ann; open()
     * returns only once that destination is current.
     */
    private val host = TestHost().myAccountAs("ann@example.com").apply { open(R.id.axsMyAccountInfo, R.id.axs_account_info) }

    /**
     * Closing the host after each test keeps one test's activity and backend changes out of the
     * next.
     */
    @After
    fun tearDown() = host.close()

    /** The Facebook button's label once no change of the link is under way. */
    private fun facebook() = host.text(R.id.axsAccountInfoFacebookBtn).takeUnless { host.shown(R.id.axsAccountInfoFacebookProgress) }

    @Test
    fun showsTheAccountAndSavesAFiveDigitZipCode() {
        // The activity title confirms that the Account info destination is the one shown.
        assertEquals("Account info", host.activity.title)
        // The three fields are already filled from Ann's account before anything is typed.
        assertEquals(listOf("Ann", "Lee", "ann@example.com"), listOf(R.id.axsAccountInfoFirstName, R.id.axsAccountInfoLastName, R.id.axsAccountInfoEmail).map { host.editText(it) })
        // Save is disabled on a freshly opened screen.
        assertFalse(host.view<View>(R.id.axsAccountInfoSaveBtn).isEnabled)

        // Three digits break the five-digit rule, and the layout shows the error as soon as the
        // text is typed.
        host.type(R.id.axsAccountInfoZipCode, "606")
        assertEquals("Enter a 5-digit zip code", host.view<TextInputLayout>(R.id.axsAccountInfoZipCode).error)
        // A save tried with the short code ends in the save error, and the backend stores no zip
        // code for user "u1", which is Ann's id.
        host.tap(R.id.axsAccountInfoSaveBtn)
        host.waitFor { host.shown(R.id.axsAccountInfoSaveError) }
        assertEquals(null, host.backend.account.zipCodes["u1"])

        // "60601" has five digits, so the field error clears before the save is tried.
        host.type(R.id.axsAccountInfoZipCode, "60601")
        assertEquals(null, host.view<TextInputLayout>(R.id.axsAccountInfoZipCode).error)
        host.tap(R.id.axsAccountInfoSaveBtn)
        // Save showing again with no error means the save has finished, so the backend value is
        // read only after this.
        host.waitFor { host.shown(R.id.axsAccountInfoSaveBtn) && !host.shown(R.id.axsAccountInfoSaveError) }
        assertEquals("60601", host.backend.account.zipCodes["u1"])
    }

    @Test
    fun disconnectsAndConnectsFacebookThroughItsSignIn() {
        // Ann starts linked, so the button offers to disconnect. facebook() gives null while the
        // progress view shows, so each wait passes only after a change has settled.
        assertEquals("Disconnect Facebook", facebook())
        host.tap(R.id.axsAccountInfoFacebookBtn)
        host.waitFor { facebook() == "Connect Facebook" }
        // The backend keys each link by provider and Facebook id, so this key's absence is what
        // the disconnect left.
        assertFalse("FACEBOOK:fb-1001" in host.backend.auth.socialLinks)

        // Connecting goes through a dialog. Its negative button ends the sign-in in a toast
        // instead of a link.
        host.tap(R.id.axsAccountInfoFacebookBtn)
        host.tapDialog(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("Something went wrong. Please retry.", ShadowToast.getTextOfLatestToast())
        // The second try is accepted, and the backend maps the Facebook id back to user "u1".
        host.tap(R.id.axsAccountInfoFacebookBtn)
        host.tapDialog(DialogInterface.BUTTON_POSITIVE)
        host.waitFor { facebook() == "Disconnect Facebook" }
        assertTrue(host.backend.auth.socialLinks["FACEBOOK:fb-1001"] == "u1")
    }

    @Test
    fun anAccountSignedUpInTheAppKeepsItsZipCodeAndFacebookLink() {
        // Ann is disconnected before the account changes.
        host.tap(R.id.axsAccountInfoFacebookBtn)
        host.waitFor { facebook() == "Connect Facebook" }
        // The shared helper signs out and signs up as Zoe, and it ends on My Account with Zoe
        // signed in.
        host.signOutAndSignUp()
        host.open(R.id.axsMyAccountInfo, R.id.axs_account_info)
        // Zoe saves a zip code and connects Facebook, and each step is waited on until it has
        // settled.
        host.type(R.id.axsAccountInfoZipCode, "94110")
        host.tap(R.id.axsAccountInfoSaveBtn)
        host.waitFor { host.shown(R.id.axsAccountInfoSaveBtn) && !host.shown(R.id.axsAccountInfoSaveError) }
        host.tap(R.id.axsAccountInfoFacebookBtn)
        host.tapDialog(DialogInterface.BUTTON_POSITIVE)
        host.waitFor { facebook() == "Disconnect Facebook" }

        // Going back and opening the screen again means the zip code and link checked are those
        // shown on a fresh opening, not the typed text.
        host.back(R.id.axs_my_account)
        host.open(R.id.axsMyAccountInfo, R.id.axs_account_info)
        host.waitFor { facebook() == "Disconnect Facebook" }
        assertEquals("94110", host.editText(R.id.axsAccountInfoZipCode))
    }
}
