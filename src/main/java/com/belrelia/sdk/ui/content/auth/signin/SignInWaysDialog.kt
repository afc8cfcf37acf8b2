/*
 * Dialog listing the sign-in options that are switched on.
 */
package com.belrelia.sdk.ui.content.auth.signin

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.belrelia.sdk.core.models.AXSSocialLoginOption
import com.belrelia.sdk.ui.R

/**
 * Lists the enabled [providers]; choosing one closes the list and runs its sign-in.
 */
class SignInWaysDialog(private val providers: List<SignIn.ProviderData>) : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Filtered once, so a tapped index points into the same list the names were built from.
        val enabled = providers.filter { it.isEnabled }
        val names = enabled.map {
            // Any option other than Apple is labelled as Blizzard.
            getString(if (it.option == AXSSocialLoginOption.APPLE) R.string.axs_sign_in_with_apple else R.string.axs_sign_in_with_blizzard)
        }
        return AlertDialog.Builder(requireContext())
            .setItems(names.toTypedArray()) { _, index -> enabled[index].onClick() }
            .create()
    }
}
