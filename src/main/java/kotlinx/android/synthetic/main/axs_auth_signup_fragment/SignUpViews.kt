// The views of layout axs_auth_signup_fragment that SignUpFragment reads by id.
package kotlinx.android.synthetic.main.axs_auth_signup_fragment

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.utils.widgets.LinkTextView
import com.belrelia.sdk.ui.template.AXSBanner
import com.google.android.material.textfield.TextInputLayout

/**
 * Resolves against this fragment's own view, with one findViewById per read; requireView() throws
 * IllegalStateException outside the fragment's view lifetime.
 */
private fun <T : View> Fragment.find(id: Int): T = requireView().findViewById(id)

val Fragment.axsSignUpBtn: Button get() = find(R.id.axsSignUpBtn)
val Fragment.axsSignUpFirstName: TextInputLayout get() = find(R.id.axsSignUpFirstName)
val Fragment.axsSignUpLastName: TextInputLayout get() = find(R.id.axsSignUpLastName)
val Fragment.axsSignUpEmail: TextInputLayout get() = find(R.id.axsSignUpEmail)
val Fragment.axsSignUpPassword: TextInputLayout get() = find(R.id.axsSignUpPassword)
val Fragment.axsSignUpContent: ScrollView get() = find(R.id.axsSignUpContent)
/**
 * These ids lack the SignUp prefix but are still looked up in this fragment's tree, so its layout
 * must contain views with them.
 */
val Fragment.axsLoadableScreenReloadBtn: Button get() = find(R.id.axsLoadableScreenReloadBtn)
val Fragment.axsSignUpContentGroup: View get() = find(R.id.axsSignUpContentGroup)
/**
 * A ConstraintLayout Group: setting its visibility changes every view it references, unlike the
 * View-typed content group above.
 */
val Fragment.axsLoadableScreenErrorGroup: Group get() = find(R.id.axsLoadableScreenErrorGroup)
val Fragment.axsLoadableScreenProgress: ProgressBar get() = find(R.id.axsLoadableScreenProgress)
val Fragment.axsGdprDescription: LinkTextView get() = find(R.id.axsGdprDescription)
/**
 * Four TextViews, one per password rule; each is a separate lookup, so a caller updating all four
 * searches the tree four times.
 */
val Fragment.axsPasswordRequirementUppercase: TextView get() = find(R.id.axsPasswordRequirementUppercase)
val Fragment.axsPasswordRequirementLowercase: TextView get() = find(R.id.axsPasswordRequirementLowercase)
val Fragment.axsPasswordRequirementNumber: TextView get() = find(R.id.axsPasswordRequirementNumber)
val Fragment.axsPasswordRequirementLength: TextView get() = find(R.id.axsPasswordRequirementLength)
val Fragment.axsSignUpTouchBlocker: View get() = find(R.id.axsSignUpTouchBlocker)
val Fragment.axsSignUpProgress: ProgressBar get() = find(R.id.axsSignUpProgress)
val Fragment.axsSignUpTermsContainer: View get() = find(R.id.axsSignUpTermsContainer)
val Fragment.axsSignUpGdprContainer: View get() = find(R.id.axsSignUpGdprContainer)
/**
 * Typed as CheckBox, so isChecked can be read straight from the getter without a cast.
 */
val Fragment.axsSignUpTermsCheckbox: CheckBox get() = find(R.id.axsSignUpTermsCheckbox)
val Fragment.axsGdprAcceptedCheckbox: CheckBox get() = find(R.id.axsGdprAcceptedCheckbox)
val Fragment.axsSignUpTerms: TextView get() = find(R.id.axsSignUpTerms)
val Fragment.axsSignUpSignIn: TextView get() = find(R.id.axsSignUpSignIn)
/**
 * As with every getter here, a mismatch between this type and the layout's view throws
 * ClassCastException on read.
 */
val Fragment.axsSignUpBanner: AXSBanner get() = find(R.id.axsSignUpBanner)
