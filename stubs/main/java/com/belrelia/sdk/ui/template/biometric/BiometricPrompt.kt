/*
 * Stand-in for the device's biometric prompt (a device feature that cannot run here): a plain dialog whose
 * "Touch sensor" stands for a recognised finger and "Cancel" for a closed prompt.
 */
package com.belrelia.sdk.ui.template.biometric

import android.app.AlertDialog
import androidx.fragment.app.Fragment

object BiometricPrompt {
    /** Whether the device can check a finger: this stand-in always can. */
    fun canAuthenticate(): Boolean = true

    fun authenticate(fragment: Fragment, onResult: (recognised: Boolean) -> Unit) {
        AlertDialog.Builder(fragment.requireContext())
            .setMessage("Touch the fingerprint sensor (stand-in)")
            .setPositiveButton("Touch sensor") { _, _ -> onResult(true) }
            .setNegativeButton("Cancel") { _, _ -> onResult(false) }
            .show()
    }
}
