package com.dranotix.presencesdk.login

import android.content.Intent
import android.net.Uri

/** Opens a link tapped in the quick-login texts in the browser. */
class UrlClickAction(private val fragment: QuickModernAccountsLoginFragment) : (String) -> Unit {
    /**
     * Throws ActivityNotFoundException when no app can open the link.
     */
    override fun invoke(url: String) = fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}
