/*
 * Drives the sign-in screen end to end through a TestHost that each test starts and closes,
 * checking navigation destinations, view state, the global AXSSDK user and the host's backend.
 * Each test types into fields and taps by view id, then uses waitFor to wait for the asynchronous
 * outcome before it checks anything. Some tests sign out and start a second TestHost on the same
 * backend, so the account and what earlier steps did to it carry over while the screen starts
 * fresh. AXSSDK keeps the signed-in user across hosts, so logout has to come before each new host.
 */
package com.belrelia.sdk.ui.content.auth

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.TestHost
import com.belrelia.sdk.ui.content.tickets.signedInAs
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * The host is started at construction, so each test begins on the screen it opens first, which
     * the first test asserts is the sign-in fragment.
     */
    private val host = TestHost().start()

    @After
    fun tearDown() = host.close()

    /**
     * Fills both fields and submits. Callers wait for the result themselves, because the request
     * completes asynchronously.
     */
    private fun signIn(email: String, password: String) {
        host.type(R.id.axsSignInEmail, email)
        host.type(R.id.axsSignInPassword, password)
        host.tap(R.id.axsSignInBtn)
    }

    @Test
    fun signsInWithEmailAndPassword() {
        assertEquals(R.id.axs_sign_in_fragment, host.destination)
        // Sign-in is shown full screen, without the host's toolbar or bottom bar.
        assertFalse(host.shown(R.id.axsHostToolbar) || host.shown(R.id.axsHostBottomBar))
        // A partial address sets the field error and keeps the button disabled, so validation runs
        // while typing, before any request is sent.
        host.type(R.id.axsSignInEmail, "ann@")
        assertEquals("Enter a valid e-mail address", host.view<TextInputLayout>(R.id.axsSignInEmail).error)
        assertFalse(host.view<View>(R.id.axsSignInBtn).isEnabled)

        signIn("ann@example.com", "Secret123")
        // Success navigates to Your Tickets, and the user id and last used e-mail come from the
        // backend account for that address.
        host.waitFor { host.destination == R.id.axs_your_tickets }
        assertEquals("u1", AXSSDK.userId)
        assertEquals("ann@example.com", AXSSDK.user.lastUsedEmail)
    }

    @Test
    fun wrongPasswordsShowTheInlineErrorAndThenTheBlockedBanner() {
        // Each of the three wrong attempts clears the password field, which is what the wait
        // watches for, and then shows the inline error.
        repeat(3) {
            signIn("ann@example.com", "Wrong1234")
            host.waitFor { host.editText(R.id.axsSignInPassword).isEmpty() }
            assertTrue(host.shown(R.id.axsSignInError))
        }
        // After three failures even the correct password is refused with a banner instead of the
        // inline error, and the user stays signed out.
        signIn("ann@example.com", "Secret123")
        host.waitFor { host.shown(R.id.axsSignInBanner) }
        assertEquals("We could not let this request through. Get help", host.text(R.id.axsSignInBanner))
        // The banner's link opens the help page through an ACTION_VIEW intent, which is read back
        // from the application shadow.
        host.tapLink(R.id.axsSignInBanner)
        val browser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://www.belrelia.example/us/help", browser.action to browser.dataString)
        assertFalse(AXSSDK.user.isSignedIn)
    }

    @Test
    fun forgotPasswordSendsTheResetEmailAndReportsBack() {
        // The reset link opens the forgot-password screen, which shows the toolbar with its own
        // title, unlike sign-in.
        host.tap(R.id.axsSignInResetPassword)
        assertEquals(R.id.axs_forgot_password_fragment, host.destination)
        assertTrue(host.shown(R.id.axsHostToolbar))
        assertEquals("Reset password", host.activity.title)
        host.type(R.id.axsForgotPasswordEmail, "ann@example.com")
        host.tap(R.id.axsForgotPasswordSendBtn)
        // Sending returns to sign-in with a confirmation banner, and the backend outbox then holds
        // exactly one mail, addressed to the typed e-mail.
        host.waitFor { host.destination == R.id.axs_sign_in_fragment && host.shown(R.id.axsSignInBanner) }
        assertEquals("We sent you an e-mail to reset your password.", host.text(R.id.axsSignInBanner))
        assertEquals("ann@example.com", host.backend.auth.outbox.single().to)
    }

    @Test
    fun signsInWithFacebookOrAnotherServiceThroughTheirStandIns() {
        // Cancelling the axsSignInWithFB dialog with its negative button shows the generic failure
        // banner instead of signing in.
        host.tap(R.id.axsSignInWithFB)
        host.tapDialog(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("Something went wrong. Please try again.", host.text(R.id.axsSignInBanner))
        // Item 1 of the more-ways list is picked, and idle lets its dialog open before the
        // positive button is tapped.
        host.tap(R.id.axsSignInMoreWays)
        shadowOf(host.dialog).clickOnItem(1)
        host.idle()
        host.tapDialog(DialogInterface.BUTTON_POSITIVE)
        // A new account from Apple is asked for its marketing consent first.
        host.waitFor { host.destination == R.id.axs_gdpr_agreement_fragment }
        assertEquals("Ada", AXSSDK.user.getProfile()?.firstName)

        // After sign-out, a fresh host on the same backend confirms the axsSignInWithFB dialog.
        // This account goes straight to Your Tickets and ends as user u1.
        AXSSDK.user.logout()
        TestHost(host.backend).start().run {
            tap(R.id.axsSignInWithFB)
            tapDialog(DialogInterface.BUTTON_POSITIVE)
            waitFor { destination == R.id.axs_your_tickets }
        }
        assertEquals("u1", AXSSDK.userId)
    }

    @Test
    fun biometricSignInReplaysTheLastSignInOnlyWhileItsSwitchIsOn() {
        // A password sign-in first gives the biometric prompt a last sign-in to replay.
        signIn("ann@example.com", "Secret123")
        host.waitFor { host.destination == R.id.axs_your_tickets }
        AXSSDK.user.logout()
        val notSet = RuntimeEnvironment.getApplication().getString(R.string.axs_sign_in_bio_auth_not_set)

        // With the switch off the prompt does not open by itself, and its button says it is not set up.
        TestHost(host.backend).start().run {
            // later(10) gives any automatic prompt time to appear, and none does while the switch
            // is off.
            later(10)
            assertEquals(0, ShadowDialog.getShownDialogs().size)
            tap(R.id.axsSignInWithBioAuth)
            assertEquals(notSet, shadowOf(dialog).message)
            tapDialog(DialogInterface.BUTTON_POSITIVE)
            // After the not-set dialog is dismissed, signedInAs signs in with the password. The My
            // Account biometrics entry then turns the switch on once its dialog is confirmed.
            signedInAs("ann@example.com")
            tap(R.id.axs_my_account)
            waitFor { shown(R.id.axsMyAccountBiometrics) }
            tap(R.id.axsMyAccountBiometrics)
            tapDialog(DialogInterface.BUTTON_POSITIVE)
        }
        AXSSDK.user.logout()

        // With the switch on, the next host shows the signed-out banner, prefills the last e-mail
        // and opens the prompt by itself. Confirming the prompt signs in without typing.
        TestHost(host.backend).start().run {
            assertEquals("You have signed out.", text(R.id.axsSignInBanner))
            assertEquals("ann@example.com", editText(R.id.axsSignInEmail))
            later(10)
            tapDialog(DialogInterface.BUTTON_POSITIVE)
            waitFor { destination == R.id.axs_your_tickets }
        }
        assertTrue(AXSSDK.user.isSignedIn)
    }
}
