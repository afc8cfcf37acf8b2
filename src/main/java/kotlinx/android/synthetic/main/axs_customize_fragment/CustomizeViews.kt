// The views of layout axs_customize_fragment that CustomizeFragment reads by id.
package kotlinx.android.synthetic.main.axs_customize_fragment

import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.belrelia.sdk.ui.R

/**
 * requireView throws while the fragment has no view; each read searches again.
 */
val Fragment.axsCustomizeRoot: FrameLayout get() = requireView().findViewById(R.id.axsCustomizeRoot)
