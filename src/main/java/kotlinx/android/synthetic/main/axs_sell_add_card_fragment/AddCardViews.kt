// The views of layout axs_sell_add_card_fragment that AddCreditCardFragment reads by id.
package kotlinx.android.synthetic.main.axs_sell_add_card_fragment

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.utils.widgets.ExtendSpinner
import com.belrelia.sdk.ui.template.AXSBanner
import com.google.android.material.textfield.TextInputLayout

/**
 * Lookup shared by every getter below: one findViewById on requireView() per read, valid only
 * while the fragment has a view.
 */
private fun <T : View> Fragment.find(id: Int): T = requireView().findViewById(id)

/**
 * Root and content group are typed ViewGroup, so children can be added or counted without a cast.
 */
val Fragment.axsAddCreditCardContentRoot: ViewGroup get() = find(R.id.axsAddCreditCardContentRoot)
val Fragment.axsAddCreditCardContentGroup: ViewGroup get() = find(R.id.axsAddCreditCardContentGroup)
/**
 * The text fields are TextInputLayout wrappers; their typed value is in editText.
 */
val Fragment.axsAddCreditCardNumber: TextInputLayout get() = find(R.id.axsAddCreditCardNumber)
val Fragment.axsAddCreditCardNameOnCard: TextInputLayout get() = find(R.id.axsAddCreditCardNameOnCard)
val Fragment.axsAddCreditCardSecurityCode: TextInputLayout get() = find(R.id.axsAddCreditCardSecurityCode)
val Fragment.axsAddCreditCardAddress1: TextInputLayout get() = find(R.id.axsAddCreditCardAddress1)
val Fragment.axsAddCreditCardAddress2: TextInputLayout get() = find(R.id.axsAddCreditCardAddress2)
val Fragment.axsAddCreditCardCity: TextInputLayout get() = find(R.id.axsAddCreditCardCity)
val Fragment.axsAddCreditCardZip: TextInputLayout get() = find(R.id.axsAddCreditCardZip)
/**
 * Unlike the fields above, the expiration date is a plain TextView, so its value is read from text
 * directly.
 */
val Fragment.axsAddCreditCardExpirationDate: TextView get() = find(R.id.axsAddCreditCardExpirationDate)
val Fragment.axsAddCreditCardCountryGroup: View get() = find(R.id.axsAddCreditCardCountryGroup)
/**
 * Country and state each pair a loader view with an ExtendSpinner and an enclosing group; the
 * state also has a separate data group, typed View.
 */
val Fragment.axsAddCreditCardCountryLoader: View get() = find(R.id.axsAddCreditCardCountryLoader)
val Fragment.axsAddCreditCardCountrySpinner: ExtendSpinner get() = find(R.id.axsAddCreditCardCountrySpinner)
val Fragment.axsAddCreditCardStateGroup: View get() = find(R.id.axsAddCreditCardStateGroup)
val Fragment.axsAddCreditCardStateDataGroup: View get() = find(R.id.axsAddCreditCardStateDataGroup)
val Fragment.axsAddCreditCardStateLoader: View get() = find(R.id.axsAddCreditCardStateLoader)
val Fragment.axsAddCreditCardStateSpinner: ExtendSpinner get() = find(R.id.axsAddCreditCardStateSpinner)
val Fragment.axsAddCreditCardSaveBtn: Button get() = find(R.id.axsAddCreditCardSaveBtn)
/**
 * The progress is a View, not a ProgressBar, so only plain View calls apply without a cast.
 */
val Fragment.axsAddCreditCardSaveProgress: View get() = find(R.id.axsAddCreditCardSaveProgress)
val Fragment.axsAddCreditCardBanner: AXSBanner get() = find(R.id.axsAddCreditCardBanner)
