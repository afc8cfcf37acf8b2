package com.belrelia.sdk.ui.content.account

import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.TestHost
import com.belrelia.sdk.ui.content.tickets.signedInAs
import org.robolectric.Shadows.shadowOf

/** Signs in as [email] from the start, then opens My Account from the bottom bar once it shows the account. */
fun TestHost.myAccountAs(email: String): TestHost = apply {
    signedInAs(email)
    tap(R.id.axs_my_account)
    // Either header means the account is shown; Ted gets the one with the e-mail and Ann the
    // other, so waiting on just one would hang for some accounts.
    waitFor { shown(R.id.axsMyAccountAuthorizedHeader) || shown(R.id.axsMyAccountNoFsAuthorizedHeader) }
}

/** Opens the screen [screen] from the row [row] of the screen shown. */
fun TestHost.open(row: Int, screen: Int) {
    tap(row)
    waitFor { destination == screen }
}

/** Goes back to the screen [screen]. */
fun TestHost.back(screen: Int) {
    activity.onBackPressed()
    waitFor { destination == screen }
}

/** Signs out from Account info, signs up from My Account as Zoe, verifies her e-mail and waits for My Account. */
fun TestHost.signOutAndSignUp() {
    // Sign out is a menu item of Account info, so this must be called with Account info open.
    shadowOf(activity).clickMenuItem(R.id.axs_menu_account_info_sign_out)
    waitFor { shown(R.id.axsMyAccountUnauthorizedHeader) }
    open(R.id.axsMyAccountSignUpBtn, R.id.axs_sign_up_fragment)
    type(R.id.axsSignUpFirstName, "Zoe")
    type(R.id.axsSignUpLastName, "Park")
    type(R.id.axsSignUpEmail, "zoe@example.com")
    type(R.id.axsSignUpPassword, "Abcdefg1")
    tap(R.id.axsSignUpTermsCheckbox)
    tap(R.id.axsSignUpBtn)
    waitFor { destination == R.id.axs_unverified_email_fragment }
    tap(R.id.axsUnverifiedEmailSendEmail)
    waitFor { shown(R.id.axsUnverifiedEmailResendGroup) }
    // The backend flag is set directly in place of opening an e-mailed link, so the screen only
    // sees it at its next check.
    backend.auth.byEmail("zoe@example.com")!!.emailVerified = true
    // The next check comes five seconds after the last one.
    later(5000)
    waitFor { text(R.id.axsUnverifiedEmailBanner) == "Success! Your e-mail has been verified." }
    // The success banner stays three seconds before the screen moves on to My Account.
    later(3000)
    waitFor { destination == R.id.axs_my_account && shown(R.id.axsMyAccountNoFsAuthorizedHeader) }
}
