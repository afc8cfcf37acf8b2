/*
 * Shows a full-screen, secure screen where the user can cycle through special themes and see their
 * name, photo and mobile ID barcodes inside content inflated in the chosen theme. onViewCreated
 * decides whether customizing is allowed, builds the theme list and calls setupThemedView with a
 * starting index. Each press of the switch button calls setupThemedView again with the next index.
 * Each call stacks a fresh content view on the root, saves and applies its theme, reveals it from
 * the last touch point and removes the old view after the animation. The themes list must be set
 * before setupThemedView runs.
 */
package com.belrelia.sdk.ui.content.account.customize

import android.app.AlertDialog
import android.graphics.Point
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewAnimationUtils
import androidx.appcompat.view.ContextThemeWrapper
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.data.Services
import com.belrelia.sdk.ui.base.template.BaseFragment
import com.belrelia.sdk.ui.base.utils.getNavController
import com.belrelia.sdk.ui.base.utils.getViewModel
import com.belrelia.sdk.ui.base.utils.ext.applyTheme
import com.belrelia.sdk.ui.base.utils.ext.getChildPosition
import com.belrelia.sdk.ui.base.utils.ext.inflate
import com.belrelia.sdk.ui.base.utils.ext.isAXSApp
import com.belrelia.sdk.ui.base.utils.ext.makeGone
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrGone
import com.belrelia.sdk.ui.content.other.WebPageViewModel
import com.belrelia.sdk.ui.data.getUiPreferences
import com.belrelia.sdk.ui.data.repositories.SpecialTheme
import com.belrelia.sdk.ui.template.AXSBanner
import com.belrelia.sdk.ui.template.AXSTipsPopup
import kotlinx.android.synthetic.main.axs_customize_content.*
import kotlinx.android.synthetic.main.axs_customize_content.view.*
import kotlinx.android.synthetic.main.axs_customize_fragment.*
import kotlin.math.max

class CustomizeFragment : BaseFragment() {

   private val model: CustomizeViewModel by lazy { this.getViewModel(CustomizeViewModel::class, null) }

   private data class ThemeData(
      val theme : SpecialTheme,
      val label : String
   )

   private val uiPrefs = Services.getUiPreferences()

   /**
    * Set once in onViewCreated; when true the full theme list and the switch button are used,
    * otherwise a single fixed theme with no button.
    */
   private var shouldCustomize : Boolean = false

   private lateinit var themes : List<ThemeData>
   private lateinit var content: View

   /**
    * Release point of the switch button in axsCustomizeRoot coordinates, written by the touch
    * listener and read as the reveal centre; both are 0 until a release is recorded.
    */
   private var lastTouchX = 0f
   private var lastTouchY = 0f

   init {
      configureFragment {
         layout = R.layout.axs_customize_fragment

         botBarVisible = false
         toolbarVisible = false

         translucentStatusBar = true
         translucentToolbar = true

         secure = true
      }
   }

   /**
    * Inflates the content layout with the theme at themeIndex and adds it on top of
    * axsCustomizeRoot. On the first call the root holds only this view, so nothing is saved or
    * animated; on later calls the theme is saved and applied to the activity before the reveal
    * runs. themeIndex must be a valid index into themes.
    */
   private fun setupThemedView(themeIndex : Int) : View {
      val themeId = themes[themeIndex].theme.id
      val themeLabel = themes[themeIndex].label
      content = ContextThemeWrapper(context, themeId).inflate(R.layout.axs_customize_content, axsCustomizeRoot, false)
      var tip : AXSTipsPopup? = null
      content.axsCustomizeSwitchThemeBtn.also {
         if (shouldCustomize) {
            // The flag is set before the tip is shown, so the tip appears only while the flag is
            // still false.
            if (!uiPrefs.customizeToolTipShowed) {
               uiPrefs.customizeToolTipShowed = true
               tip = AXSTipsPopup.show(this, R.layout.axs_customize_tip, it, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
            }
         }

         it.text = themeLabel

         // Remember where the button was released so the reveal animation starts from there
         it.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
               val childLocation = Point()
               axsCustomizeRoot.getChildPosition(v, childLocation)
               lastTouchX = childLocation.x + event.x
               lastTouchY = childLocation.y + event.y
            }
            // Returning false leaves the event unconsumed, so the click listener still fires after
            // the position is stored.
            false
         }

         it.setOnClickListener {
            tip?.close()
            // With four themes and index 3, (3 + 1) % 4 gives 0, wrapping back to the first theme.
            setupThemedView((themeIndex + 1)%themes.size)
         }
      }
      axsCustomizeRoot.addView(content)
      initContent(content)
      axsCustomizeRoot.requestApplyInsets()
      // More than one child means earlier content is still present, so this call is a switch
      // rather than the first setup.
      if (axsCustomizeRoot.childCount > 1) {
         val removeContent = axsCustomizeRoot.getChildAt(0)
         model.saveSelectedTheme(themes[themeIndex].theme)
         (lifecycleActivity)?.applyTheme(themes[themeIndex].theme.id)
         // The radius grows from 0 to the larger root dimension, so a 1080 by 1920 root gives
         // 1920, enough to cover the screen from any start point.
         ViewAnimationUtils.createCircularReveal(
            content,
            lastTouchX.toInt(),
            lastTouchY.toInt(),
            0f, max(axsCustomizeRoot.width, axsCustomizeRoot.height).toFloat()
         ).apply {
            duration = ANIMATION_DURATION
            start()
         }
         // Drop the previous themed content once the reveal has covered it
         removeContent.animate().setStartDelay(ANIMATION_DURATION).withEndAction {
            axsCustomizeRoot.removeView(removeContent)
            System.gc()
         }.start()
      }
      return content
   }

   override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
      super.onViewCreated(view, savedInstanceState)

      // In the AXS app this depends on model support; otherwise, or when there is no context, it
      // is allowed only if the special theme has not already been customized.
      shouldCustomize = context?.run {
         if (isAXSApp()) {
            model.isCustomizationSupported
         } else {
            !model.isSpecialThemeCustomized
         }
      } ?: !model.isSpecialThemeCustomized

      if (shouldCustomize) {
         themes = listOf(
            ThemeData(
               SpecialTheme.Orchid,
               getString(R.string.axs_customize_theme_orchid)
            ),
            ThemeData(
               SpecialTheme.Peach,
               getString(R.string.axs_customize_theme_peach)
            ),
            ThemeData(
               SpecialTheme.Mojito,
               getString(R.string.axs_customize_theme_mojito)
            ),
            ThemeData(
               SpecialTheme.Daffodil,
               getString(R.string.axs_customize_theme_daffodil)
            )
         )

         // Start on the current theme; indexOfFirst returns -1 when that theme is not in the list,
         // which falls back to the first entry.
         var index = themes.indexOfFirst { item ->
            item.theme == model.getCurrentTheme()
         }
         if (index < 0) {
            index = 0
         }
         setupThemedView(index)
      } else {
         // Only one entry is used here, so the switch button and toolbar divider are hidden.
         val theme = if (model.isSpecialThemeCustomized) SpecialTheme.Custom else SpecialTheme.DEFAULT
         themes = listOf(ThemeData(
            theme,
            ""
         ))
         val v = setupThemedView(0)
         v.run {
            axsCustomizeSwitchThemeBtn.makeGone()
         }
         axsCustomizeToolbarDivider.makeGone()
      }
   }

   /** Sets up the views of a new themed [content]. */
   private fun initContent(content: View) = with(content) {
      axsCustomizeCloseBtn.setOnClickListener {
         this@CustomizeFragment.navigateUp()
      }

      // The context of the content, in its theme.
      val tilte = context!!.getString(R.string.axs_mobile_id_caption)
      // Formats the user's first and last name through a string resource.
      val usrStr = model.getUser().let { getString(R.string.axs_customize_name_format, it.firstName, it.lastName) }
      axsCustomizeInfo.init(tilte, usrStr, model.getUser().image) {
         AlertDialog.Builder(context)
            .setTitle(R.string.axs_mobile_id_about_title)
            .setMessage(R.string.axs_mobile_id_about_content)
            .setPositiveButton(R.string.axs_mobile_id_about_btn_ok) { dialog, _ -> dialog.dismiss() }.show()
      }
      // The refresh listener shows the pager indicator only when there is more than one barcode;
      // the reload listener shows a warning banner when reloading fails and hides it otherwise.
      axsCustomizeUserMobileId.init(this@CustomizeFragment)
         .setOnRefreshListener { axsCustomizePagerIndicator.makeVisibleOrGone(it.itemsCount > 1); axsCustomizePagerIndicator.flush(true) }
         .setOnReloadListener { if (!it) { axsCustomizeBanner.reset().icon(R.drawable.axs_ic_close).message(AXSBanner.Type.Warning, R.string.axs_ticket_detail_mobile_id_refresh_error).show() } else {axsCustomizeBanner.hide()} }
         .onNavigateToWebPage {
           this@CustomizeFragment.getNavController().navigate(
             R.id.action_axs_customize_to_web_page,
             WebPageViewModel(it, "", true))
         }

        .show()

      // Ties the indicator to the barcode pager and activates the dot of the selected page.
      axsCustomizePagerIndicator.bind(
         axsCustomizeUserMobileId.getBarcodesViewPager(),
         R.layout.axs_indicator_light
      ) { indicator, _, selected -> indicator.isActivated = selected }

   }

   companion object {
      /**
       * Serves as both the reveal duration and the delay before the old content is removed, so the
       * removal waits for the reveal to finish.
       */
      private const val ANIMATION_DURATION = 800L
   }

}
