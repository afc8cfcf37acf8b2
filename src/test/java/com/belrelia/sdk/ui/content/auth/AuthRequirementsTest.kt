/*
 * Each test follows one requirement screen until the app reaches Your tickets, and checks the
 * backend's users and outbox along the way. Most tests sign in through the UI, and one calls
 * AuthFlow and the view model directly. Which screen follows sign-in depends only on the account
 * used. Steps that depend on time, such as banner delays and the e-mail check, move on after
 * host.later().
 */
package com.belrelia.sdk.ui.content.auth

import android.view.View
import android.webkit.WebView
import com.belrelia.sdk.core.flows.AuthFlow
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.TestHost
import com.belrelia.sdk.ui.content.auth.unverified.UnverifiedEmailViewModel
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL

/** The steps a signed-in account may still owe: a new password, a verified e-mail, a verified migrated account. */
@RunWith(RobolectricTestRunner::class)
class AuthRequirementsTest {
    /**
     * Starting the host brings up the sign-in screen that signInAs types into.
     */
    private val host = TestHost().start()

    @After
    fun tearDown() = host.close()

    /**
     * Every account uses the same password, so the expected screen alone shows which requirement
     * the account owes.
     */
    private fun signInAs(email: String, screen: Int) {
        host.type(R.id.axsSignInEmail, email)
        host.type(R.id.axsSignInPassword, "Secret123")
        host.tap(R.id.axsSignInBtn)
        host.waitFor { host.destination == screen }
    }

    /** The user opens the link of the last e-mail the backend sent. */
    private fun openEmailedLink() = URL(host.backend.auth.outbox.last().link).readText()

    /**
     * After a success banner, the app moves on to Your tickets three seconds later.
     */
    private fun finishes() {
        host.later(3000)
        host.waitFor { host.destination == R.id.axs_your_tickets }
    }

    @Test
    fun anExpiredPasswordIsReplaced() {
        // Pat is sent to the New password screen.
        signInAs("pat@example.com", R.id.axs_new_password_fragment)
        host.type(R.id.axsNewPasswordPassword, "Secret123")
        // The confirmation differs by one character, so the error shows and Confirm is disabled.
        host.type(R.id.axsNewPasswordConfirmPassword, "Secret12")
        assertEquals("The passwords do not match", host.view<TextInputLayout>(R.id.axsNewPasswordConfirmPassword).error)
        assertFalse(host.view<View>(R.id.axsNewPasswordConfirmBtn).isEnabled)
        // The two fields now match, but the password equals the current one, so the backend
        // refuses it and the banner says so.
        host.type(R.id.axsNewPasswordConfirmPassword, "Secret123")
        host.tap(R.id.axsNewPasswordConfirmBtn)
        host.waitFor { host.shown(R.id.axsNewPasswordBanner) }
        assertEquals("The new password must differ from the current one", host.text(R.id.axsNewPasswordBanner))

        // A different password is accepted and stored in the backend.
        host.type(R.id.axsNewPasswordPassword, "Newpass12")
        host.type(R.id.axsNewPasswordConfirmPassword, "Newpass12")
        host.tap(R.id.axsNewPasswordConfirmBtn)
        host.waitFor { host.text(R.id.axsNewPasswordBanner) == "Success! Your password has been updated." }
        finishes()
        assertEquals("Newpass12", host.backend.auth.byEmail("pat@example.com")!!.password)
    }

    @Test
    fun anUnverifiedEmailIsSentAndResentWithinItsLimitThenPolledUntilVerified() {
        // Uma is sent to the unverified e-mail screen.
        signInAs("uma@example.com", R.id.axs_unverified_email_fragment)
        // The first send replaces the send button with the resend group and shows no banner yet.
        host.tap(R.id.axsUnverifiedEmailSendEmail)
        host.waitFor { host.shown(R.id.axsUnverifiedEmailResendGroup) }
        assertTrue(host.shown(R.id.axsUnverifiedEmailDescGroup))
        assertFalse(host.shown(R.id.axsUnverifiedEmailBanner) || host.shown(R.id.axsUnverifiedEmailSendEmail))
        // Each resend gets its own banner, and the third reports the limit. The outbox then holds
        // 3 e-mails: the first send and two resends. The limited try sends nothing.
        listOf("We sent the e-mail again.", "We sent the e-mail once more. Check your spam folder too.",
            "We cannot send more e-mails now. Contact support").forEach { banner ->
            host.tap(R.id.axsUnverifiedEmailResendEmail)
            host.waitFor { host.text(R.id.axsUnverifiedEmailBanner) == banner }
        }
        assertEquals(3, host.backend.auth.outbox.size)
        // The link in the limit banner opens the help page in the web view.
        host.tapLink(R.id.axsUnverifiedEmailBanner)
        assertEquals("https://www.belrelia.example/us/help", shadowOf(host.view<WebView>(R.id.axsWebPage)).lastLoadedUrl)
        host.activity.onBackPressed()
        // Back on the screen, its check runs at once; the next one comes after five seconds.
        host.waitFor { host.destination == R.id.axs_unverified_email_fragment && !host.shown(R.id.axsUnverifiedEmailProgress) }
        // Opening the link verifies the e-mail in the backend, and the check five seconds later
        // picks this up.
        openEmailedLink()
        host.later(5000)
        host.waitFor { host.text(R.id.axsUnverifiedEmailBanner) == "Success! Your e-mail has been verified." }
        finishes()
    }

    @Test
    fun aSendAfterTheFlowsOwnEmailsStillOpensThePolling() {
        // AuthFlow and the view model are driven directly here, with no screen involved.
        val flow = AuthFlow()
        runBlocking {
            flow.signIn("uma@example.com", "Secret123")
            // The flow itself sends two verification e-mails before the model exists.
            repeat(2) { flow.sendVerificationEmail() }
        }
        val model = UnverifiedEmailViewModel(flow, data = null)
        // The model's first resend is reported as SecondEmailSent, and hasFirstEmailSent is true,
        // so the flow's earlier e-mails count toward the model's state.
        model.resendEmail()
        host.waitFor { model.emailSendingLoader.data != null }
        assertEquals(UnverifiedEmailViewModel.ResendEmailResult.SecondEmailSent, model.emailSendingLoader.data)
        assertTrue(model.hasFirstEmailSent)
    }

    @Test
    fun aMigratedAccountIsVerifiedThroughTheEmailedLink() {
        // Max is sent to the verify account screen, which hides the toolbar.
        signInAs("max@example.com", R.id.axs_verify_account_fragment)
        assertFalse(host.shown(R.id.axsHostToolbar))
        host.tap(R.id.axsVerifyAccountSendEmail)
        host.waitFor { host.shown(R.id.axsVerifyAccountBanner) }
        assertEquals("We sent you a verification e-mail.", host.text(R.id.axsVerifyAccountBanner))
        // Opening the link verifies the account in the backend, but the screen moves on to Your
        // tickets only after the activity is paused and resumed.
        openEmailedLink()
        host.controller.pause().resume()
        host.waitFor { host.destination == R.id.axs_your_tickets }
        assertTrue(host.backend.auth.byEmail("max@example.com")!!.emailVerified)
    }
}
