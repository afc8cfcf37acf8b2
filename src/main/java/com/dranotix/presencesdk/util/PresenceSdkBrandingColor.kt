package com.dranotix.presencesdk.util

import android.content.Context
import android.graphics.Color
import androidx.core.content.ContextCompat
import com.dranotix.presencesdk.R

/** The host's colours, from its colour resources. */
object PresenceSdkBrandingColor {
    /**
     * Needs a context; unlike getBrandingColor it has no fallback.
     */
    @JvmStatic
    fun getTicketColor(context: Context): Int = ContextCompat.getColor(context, R.color.presence_sdk_ticket_color)

    /** Black without a context. */
    @JvmStatic
    fun getBrandingColor(context: Context?): Int =
        context?.let { ContextCompat.getColor(it, R.color.presence_sdk_branding_color) } ?: Color.BLACK
}
