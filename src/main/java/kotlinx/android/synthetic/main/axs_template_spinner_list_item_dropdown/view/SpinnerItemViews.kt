// The view of layout axs_template_spinner_list_item_dropdown that the spinners' rows fill.
package kotlinx.android.synthetic.main.axs_template_spinner_list_item_dropdown.view

import android.view.View
import android.widget.TextView
import com.belrelia.sdk.ui.R

/**
 * Looked up under the row view on each read; nothing caches it.
 */
val View.axsListItemDropdownTitle: TextView get() = findViewById(R.id.axsListItemDropdownTitle)
