/*
 * Starts the fragment's modern accounts sign-in when its view is tapped.
 */
package com.dranotix.presencesdk.login

import android.view.View

class SignInClickListener(private val fragment: QuickModernAccountsLoginFragment) : View.OnClickListener {
    override fun onClick(view: View) = fragment.startModernAccountsLogin()
}
