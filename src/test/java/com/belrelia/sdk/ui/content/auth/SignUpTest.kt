/*
 * Covers the sign-up form and the marketing-consent screen. It checks live password rules, the
 * terms or consent box that gates the button, links out to web pages and back, and what the
 * backend stores for the new account. By default the form shows a terms checkbox and page links
 * carry region US. Under the en-rGB qualifier the terms are hidden, a consent box shows instead
 * and links carry region UK. Several tests go to a web page and back before submitting, so the
 * button state is checked again after the form is restored.
 */
package com.belrelia.sdk.ui.content.auth

import android.view.View
import android.webkit.WebView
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SignUpTest {
    private val host = TestHost().start()

    @After
    fun tearDown() = host.close()

    /**
     * Opens sign-up from sign-in and waits for its content group, because the form does not show
     * at once. The names are fixed and only the e-mail and password vary.
     */
    private fun openSignUp(email: String, password: String) {
        host.tap(R.id.axsSignInSignUp)
        host.waitFor { host.shown(R.id.axsSignUpContentGroup) }
        host.type(R.id.axsSignUpFirstName, "Zoe")
        host.type(R.id.axsSignUpLastName, "Park")
        host.type(R.id.axsSignUpEmail, email)
        host.type(R.id.axsSignUpPassword, password)
    }

    /**
     * Checks the URL the web page loaded, then presses back and waits for the given screen,
     * because back navigation settles asynchronously.
     */
    private fun backFromWebPage(url: String, screen: Int) {
        assertEquals(R.id.axs_web_page, host.destination)
        assertEquals(url, shadowOf(host.view<WebView>(R.id.axsWebPage)).lastLoadedUrl)
        host.activity.onBackPressed()
        host.waitFor { host.destination == screen }
    }

    /**
     * A getter, so each read reflects the button's current state.
     */
    private val signUpEnabled get() = host.view<View>(R.id.axsSignUpBtn).isEnabled

    @Test
    fun signsUpWithThePasswordRulesShownAndTheTermsAccepted() {
        openSignUp("zoe@example.com", "abc")
        assertEquals("Sign up", host.activity.title)
        // With "abc" only the lowercase rule view is activated, and the field error stays while
        // any rule fails.
        assertEquals("The password does not meet the rules below", host.view<TextInputLayout>(R.id.axsSignUpPassword).error)
        val rules = listOf(R.id.axsPasswordRequirementUppercase, R.id.axsPasswordRequirementLowercase,
            R.id.axsPasswordRequirementNumber, R.id.axsPasswordRequirementLength)
        assertEquals(listOf(R.id.axsPasswordRequirementLowercase), rules.filter { host.view<View>(it).isActivated })
        // "Abcdefg1" has an uppercase letter, lowercase letters, a digit and eight characters, so
        // all four rules become activated.
        host.type(R.id.axsSignUpPassword, "Abcdefg1")
        assertTrue(rules.all { host.view<View>(it).isActivated })
        // Valid fields alone do not enable the button; ticking the terms box does. No consent
        // container shows in the default locale.
        assertFalse(signUpEnabled || host.shown(R.id.axsSignUpGdprContainer))
        host.tap(R.id.axsSignUpTermsCheckbox)
        assertTrue(signUpEnabled)

        host.tap(R.id.axsSignUpTerms)
        assertEquals("Terms of use", host.activity.title)
        backFromWebPage("${host.backend.url}pages/terms?region=US", R.id.axs_sign_up_fragment)
        // Coming back from the terms page restores the form with the box still ticked, so the
        // button is enabled again before submitting.
        host.waitFor { signUpEnabled }
        host.tap(R.id.axsSignUpBtn)
        // Success leads to the unverified e-mail screen, and the backend stores the account with
        // the typed password.
        host.waitFor { host.destination == R.id.axs_unverified_email_fragment }
        assertEquals("Abcdefg1", host.backend.auth.byEmail("zoe@example.com")!!.password)
    }

    @Test
    fun anEmailThatHasAnAccountIsRefused() {
        // This e-mail already has a backend account, so sign-up fails with a banner, clears the
        // password and stays on the form.
        openSignUp("ann@example.com", "Abcdefg1")
        host.tap(R.id.axsSignUpTermsCheckbox)
        host.tap(R.id.axsSignUpBtn)
        host.waitFor { host.shown(R.id.axsSignUpBanner) }
        assertEquals("An account with this e-mail already exists.", host.text(R.id.axsSignUpBanner))
        assertEquals("", host.editText(R.id.axsSignUpPassword))
        assertEquals(R.id.axs_sign_up_fragment, host.destination)
    }

    @Test
    @Config(qualifiers = "en-rGB")
    fun whereConsentIsAskedSigningUpAcceptsTheTermsAndRecordsTheAnswer() {
        // Here the terms container is hidden and the button is enabled before the consent box is
        // ticked. Ticking the box is recorded as marketingConsent true.
        openSignUp("zoe@example.com", "Abcdefg1")
        assertFalse(host.shown(R.id.axsSignUpTermsContainer))
        assertTrue(signUpEnabled)
        // Link 1 in the consent text opens the privacy page with region UK.
        host.tapLink(R.id.axsGdprDescription, 1)
        backFromWebPage("${host.backend.url}pages/privacy?region=UK", R.id.axs_sign_up_fragment)
        host.waitFor { signUpEnabled }
        host.tap(R.id.axsGdprAcceptedCheckbox)
        host.tap(R.id.axsSignUpBtn)
        host.waitFor { host.destination == R.id.axs_unverified_email_fragment }
        assertEquals(true, host.backend.auth.byEmail("zoe@example.com")!!.marketingConsent)
    }

    @Test
    fun marketingConsentIsAskedWithItsLegalLinksAndStored() {
        // Signing in with this account leads to the consent screen instead of Your Tickets, so
        // consent is also asked after sign-in.
        host.type(R.id.axsSignInEmail, "gus@example.com")
        host.type(R.id.axsSignInPassword, "Secret123")
        host.tap(R.id.axsSignInBtn)
        host.waitFor { host.destination == R.id.axs_gdpr_agreement_fragment && host.shown(R.id.axsGdprAgreementContent) }
        assertEquals("News and offers", host.activity.title)
        host.tapLink(R.id.axsGdprDescription, 1)
        val privacy = "${host.backend.url}pages/privacy?region=US"
        // The privacy page is loaded with a bearer Authorization header, because the user is
        // signed in at this point.
        assertTrue(shadowOf(host.view<WebView>(R.id.axsWebPage)).lastAdditionalHttpHeaders["Authorization"]!!.startsWith("Bearer "))
        backFromWebPage(privacy, R.id.axs_gdpr_agreement_fragment)

        host.waitFor { host.shown(R.id.axsGdprAgreementContent) }
        host.tap(R.id.axsGdprAcceptedCheckbox)
        host.tap(R.id.axsGdprAgreementSignUpBtn)
        host.waitFor { host.destination == R.id.axs_your_tickets }
        val gus = host.backend.auth.byEmail("gus@example.com")!!
        // The backend stores both the answer and the URL of the privacy page it was given under.
        assertEquals(true to privacy, gus.marketingConsent to gus.consentPolicy)
    }
}
