/*
 * Stand-in for the modern-accounts sign-in service (the account provider's own sign-in pages), which
 * can't be had here. It signs nobody in: it ends the login activity as cancelled.
 */
package com.dranotix.presencesdk.login

import android.app.Activity

object ModernAccountsSignIn {
    fun start(activity: Activity, backend: TMLoginApi.BackendName) {
        println("modern-accounts sign-in stand-in: no sign-in to the $backend backend here")
        activity.setResult(Activity.RESULT_CANCELED)
        activity.finish()
    }
}
