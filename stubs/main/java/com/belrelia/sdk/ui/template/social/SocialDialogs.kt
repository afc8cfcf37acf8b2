/*
 * Stand-ins for the Facebook, Blizzard and Apple sign-in dialogs (sign-in services that cannot be reached
 * here): a plain dialog for each, whose "Continue" answers as one fixed account of that service and whose
 * "Cancel" reports no result.
 */
package com.belrelia.sdk.ui.template.social

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

abstract class SocialDialog<D : SocialDialog<D, R>, R>(private val service: String) : DialogFragment() {
    private var onResult: ((D, R?) -> Unit)? = null

    protected abstract fun result(): R

    fun show(fragmentManager: FragmentManager, onResult: (D, R?) -> Unit) {
        this.onResult = onResult
        show(fragmentManager, service)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog = AlertDialog.Builder(requireContext())
        .setMessage("Sign in with $service (stand-in)")
        .setPositiveButton("Continue") { _, _ -> onResult?.invoke(this as D, result()) }
        .setNegativeButton("Cancel") { _, _ -> onResult?.invoke(this as D, null) }
        .create()
}

class FacebookDialog : SocialDialog<FacebookDialog, FacebookDialog.Result>("Facebook") {
    class Result(val token: String, val userId: String)

    override fun result() = Result("facebook-token", USER_ID)

    companion object {
        const val USER_ID = "fb-1001"
    }
}

class BlizzardDialog : SocialDialog<BlizzardDialog, BlizzardDialog.Result>("Blizzard") {
    class Result(val token: String?, val redirectUrl: String?, val error: String?)

    override fun result() = Result("blizzard-player-1", "https://www.belrelia.example/auth/blizzard", null)
}

class AppleDialog : SocialDialog<AppleDialog, AppleDialog.Result>("Apple") {
    class Result(val token: String?, val redirectUrl: String?, val error: String?)

    override fun result() = Result("apple-user-1", "https://www.belrelia.example/auth/apple", null)
}
