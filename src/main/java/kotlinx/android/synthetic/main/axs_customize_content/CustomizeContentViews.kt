// The views of layout axs_customize_content that CustomizeFragment reads by id on the fragment.
package kotlinx.android.synthetic.main.axs_customize_content

import android.view.View
import androidx.fragment.app.Fragment
import com.belrelia.sdk.ui.R

/**
 * Throws IllegalStateException if read while the fragment has no view.
 */
val Fragment.axsCustomizeToolbarDivider: View get() = requireView().findViewById(R.id.axsCustomizeToolbarDivider)
