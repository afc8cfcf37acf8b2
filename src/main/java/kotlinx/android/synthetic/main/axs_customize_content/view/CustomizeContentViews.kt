// The views of layout axs_customize_content that CustomizeFragment reads by id on a content view.
package kotlinx.android.synthetic.main.axs_customize_content.view

import android.view.View
import android.widget.Button
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.utils.widgets.RecyclerViewPagerIndicator
import com.belrelia.sdk.ui.template.AXSBanner
import com.belrelia.sdk.ui.template.AXSFlashUserInfo
import com.belrelia.sdk.ui.template.mobileid.AXSMobileIdView

/**
 * These extend View instead of Fragment: findViewById searches the receiver and its descendants,
 * so call them on the inflated content view or a view above it, and each read searches again.
 */
val View.axsCustomizeSwitchThemeBtn: Button get() = findViewById(R.id.axsCustomizeSwitchThemeBtn)
val View.axsCustomizeCloseBtn: View get() = findViewById(R.id.axsCustomizeCloseBtn)
/**
 * The template views are found like the rest; the declared type must match the layout's class at
 * that id.
 */
val View.axsCustomizeInfo: AXSFlashUserInfo get() = findViewById(R.id.axsCustomizeInfo)
val View.axsCustomizeUserMobileId: AXSMobileIdView get() = findViewById(R.id.axsCustomizeUserMobileId)
val View.axsCustomizePagerIndicator: RecyclerViewPagerIndicator get() = findViewById(R.id.axsCustomizePagerIndicator)
val View.axsCustomizeBanner: AXSBanner get() = findViewById(R.id.axsCustomizeBanner)
