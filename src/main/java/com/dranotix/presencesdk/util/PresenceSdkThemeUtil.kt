package com.dranotix.presencesdk.util

import android.content.Context
import android.graphics.Color
import androidx.core.graphics.ColorUtils

object PresenceSdkThemeUtil {
    /** [color] is the text colour that reads on the branding colour. */
    enum class Theme(val color: Int) { LIGHT(Color.BLACK), DARK(Color.WHITE) }

    /**
     * Example: black branding (luminance 0) gives DARK, white text; white branding (luminance 1)
     * gives LIGHT, black text.
     */
    fun getTheme(context: Context): Theme =
        if (ColorUtils.calculateLuminance(PresenceSdkBrandingColor.getBrandingColor(context)) < 0.5) Theme.DARK else Theme.LIGHT
}
