/*
 * Tests changing a password from Account info and creating one for an account that has none. Both
 * screens share four requirement views, and each one is activated when the typed password meets
 * its rule. passed() keeps the order of rules, so one list comparison checks all four rules at
 * once. Results are checked in the fake backend and by signing in through AXSSDK.user directly.
 */
package com.belrelia.sdk.ui.content.account

import android.content.DialogInterface
import android.view.View
import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.TestHost
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PasswordTest {
    private val host = TestHost()

    @After
    fun tearDown() = host.close()

    /**
     * passed() filters this list and so keeps its order. That lets a single equality check both
     * which rules passed and that none is missing.
     */
    private val rules = listOf(R.id.axsPasswordRequirementUppercase, R.id.axsPasswordRequirementLowercase,
        R.id.axsPasswordRequirementNumber, R.id.axsPasswordRequirementLength)

    /**
     * A requirement counts as met when its view is activated.
     */
    private fun passed() = rules.filter { host.view<View>(it).isActivated }

    @Test
    fun changesThePasswordAfterAMismatchAndARefusal() {
        host.myAccountAs("ann@example.com").open(R.id.axsMyAccountInfo, R.id.axs_account_info)
        host.open(R.id.axsAccountInfoChangePassword, R.id.axs_change_password)
        // "new" has only lowercase letters and is three characters long, so only the lowercase
        // rule passes. Uppercase, number and length all fail.
        host.type(R.id.axsChangePasswordNew, "new")
        assertEquals(listOf(R.id.axsPasswordRequirementLowercase), passed())
        // "Newpass12" meets all four rules, but the repeat differs in its last digit. The repeat
        // field shows the error and Save stays disabled.
        host.type(R.id.axsChangePasswordNew, "Newpass12")
        host.type(R.id.axsChangePasswordRepeat, "Newpass13")
        assertEquals(rules, passed())
        assertEquals("The passwords do not match", host.view<TextInputLayout>(R.id.axsChangePasswordRepeat).error)
        assertFalse(host.view<View>(R.id.axsChangePasswordSaveBtn).isEnabled)

        // "Secret123" is Ann's current password, as the later sign-in shows. The save is refused
        // with the error, and both fields are cleared.
        host.type(R.id.axsChangePasswordNew, "Secret123")
        host.type(R.id.axsChangePasswordRepeat, "Secret123")
        host.tap(R.id.axsChangePasswordSaveBtn)
        host.waitFor { host.shown(R.id.axsChangePasswordSaveError) }
        assertEquals("The new password must differ from the current one", host.text(R.id.axsChangePasswordSaveError))
        assertEquals("" to "", host.editText(R.id.axsChangePasswordNew) to host.editText(R.id.axsChangePasswordRepeat))

        // A different valid password saves and returns to Account info. The success banner appears
        // only after going back to My Account.
        host.type(R.id.axsChangePasswordNew, "Newpass12")
        host.type(R.id.axsChangePasswordRepeat, "Newpass12")
        host.tap(R.id.axsChangePasswordSaveBtn)
        host.waitFor { host.destination == R.id.axs_account_info }
        host.back(R.id.axs_my_account)
        host.waitFor { host.shown(R.id.axsMyAccountBanner) }
        assertEquals("Success! Your password has been updated.", host.text(R.id.axsMyAccountBanner))
        // The old password is now rejected with invalidCredentials, and the new one signs in as
        // "u1".
        assertTrue(runBlocking { AXSSDK.user.signIn("ann@example.com", "Secret123") }.error!!.invalidCredentials)
        assertEquals("u1", runBlocking { AXSSDK.user.signIn("ann@example.com", "Newpass12") }.data!!.user.id)
    }

    @Test
    fun anAccountWithoutAPasswordCreatesOneToDisconnectFacebook() {
        // Ann is left with no password in the backend before the host starts, so she can sign in
        // only through Facebook.
        host.backend.auth.users.getValue("u1").password = null
        host.start()
        // The Facebook sign-in is confirmed with the dialog's positive button and lands on Your
        // tickets.
        host.tap(R.id.axsSignInWithFB)
        host.tapDialog(DialogInterface.BUTTON_POSITIVE)
        host.waitFor { host.destination == R.id.axs_your_tickets }
        host.tap(R.id.axs_my_account)
        host.waitFor { host.shown(R.id.axsMyAccountAuthorizedHeader) }
        host.open(R.id.axsMyAccountInfo, R.id.axs_account_info)
        // With no password, the Facebook button opens Create password instead of disconnecting,
        // and Ann's e-mail is filled in.
        host.open(R.id.axsAccountInfoFacebookBtn, R.id.axs_create_password)
        assertEquals("ann@example.com", host.editText(R.id.axsCreatePasswordEmail))

        host.type(R.id.axsCreatePasswordPassword, "Newpass12")
        host.type(R.id.axsCreatePasswordRepeat, "Newpass12")
        assertEquals(rules, passed())
        // Saving sets the password and completes the disconnect. Back on Account info, the button
        // offers to connect and the backend holds no link.
        host.tap(R.id.axsCreatePasswordSaveBtn)
        host.waitFor { host.destination == R.id.axs_account_info && host.text(R.id.axsAccountInfoFacebookBtn) == "Connect Facebook" && !host.shown(R.id.axsAccountInfoFacebookProgress) }
        assertEquals("Newpass12", host.backend.auth.users.getValue("u1").password)
        assertFalse("FACEBOOK:fb-1001" in host.backend.auth.socialLinks)
    }
}
