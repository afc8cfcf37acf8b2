package com.belrelia.sdk.ui.content.account

import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.TestHost
import com.belrelia.sdk.ui.content.tickets.signedInAs

/** Signs in as [email] from the start, then opens My Account from the bottom bar once it shows the account. */
fun TestHost.myAccountAs(email: String): TestHost = apply {
    signedInAs(email)
    tap(R.id.axs_my_account)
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
