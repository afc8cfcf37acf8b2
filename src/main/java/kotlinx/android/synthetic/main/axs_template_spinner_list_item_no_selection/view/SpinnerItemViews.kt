// The view of layout axs_template_spinner_list_item_no_selection that the spinners' rows fill.
package kotlinx.android.synthetic.main.axs_template_spinner_list_item_no_selection.view

import android.view.View
import android.widget.TextView
import com.belrelia.sdk.ui.R

/**
 * Whatever findViewById finds under the receiver row view.
 */
val View.axsListItemNoSelection: TextView get() = findViewById(R.id.axsListItemNoSelection)
