// The views of layout axs_auth_signin_fragment that SignInFragment reads by id.
package kotlinx.android.synthetic.main.axs_auth_signin_fragment

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.template.AXSBanner
import com.google.android.material.textfield.TextInputLayout

/**
 * Searches the fragment's current view tree on every read, with nothing cached; requireView()
 * throws IllegalStateException when the fragment has no view, so read these only while its view
 * exists.
 */
private fun <T : View> Fragment.find(id: Int): T = requireView().findViewById(id)

/**
 * Each getter casts the found view to its declared type, so a layout change that swaps a view's
 * class makes the read throw ClassCastException.
 */
val Fragment.axsSignInSdkVersion: TextView get() = find(R.id.axsSignInSdkVersion)
val Fragment.axsSignInCloseBtn: View get() = find(R.id.axsSignInCloseBtn)
val Fragment.axsSignInResetPassword: TextView get() = find(R.id.axsSignInResetPassword)
val Fragment.axsSignInBtn: Button get() = find(R.id.axsSignInBtn)
val Fragment.axsSignInWithFB: Button get() = find(R.id.axsSignInWithFB)
val Fragment.axsSignInWithBioAuth: Button get() = find(R.id.axsSignInWithBioAuth)
val Fragment.axsSignInMoreWays: TextView get() = find(R.id.axsSignInMoreWays)
val Fragment.axsSignInSignUp: TextView get() = find(R.id.axsSignInSignUp)
val Fragment.axsSignInContent: ScrollView get() = find(R.id.axsSignInContent)
/**
 * A TextInputLayout, not the text field itself: the typed text is in its editText, which is where
 * TestHost.type and editText reach it.
 */
val Fragment.axsSignInEmail: TextInputLayout get() = find(R.id.axsSignInEmail)
val Fragment.axsSignInPassword: TextInputLayout get() = find(R.id.axsSignInPassword)
val Fragment.axsSignInTouchBlocker: View get() = find(R.id.axsSignInTouchBlocker)
val Fragment.axsSignInProgress: ProgressBar get() = find(R.id.axsSignInProgress)
val Fragment.axsSignInBanner: AXSBanner get() = find(R.id.axsSignInBanner)
val Fragment.axsSignInError: TextView get() = find(R.id.axsSignInError)
