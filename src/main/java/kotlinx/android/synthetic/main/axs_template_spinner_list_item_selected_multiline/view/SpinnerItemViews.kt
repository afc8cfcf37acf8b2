// The view of layout axs_template_spinner_list_item_selected_multiline that the spinners' rows fill.
package kotlinx.android.synthetic.main.axs_template_spinner_list_item_selected_multiline.view

import android.view.View
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.utils.widgets.DoubleTextLayout

/**
 * DoubleTextLayout is the SDK's widget; a plain TextView with this id fails the cast when read.
 */
val View.axsListItemDropdownMultilineItem: DoubleTextLayout get() = findViewById(R.id.axsListItemDropdownMultilineItem)
