package com.belrelia.sdk.core.utils

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.MetricAffectingSpan
import android.text.style.UnderlineSpan
import android.view.View
import androidx.annotation.ColorInt
import androidx.annotation.FontRes
import androidx.annotation.StringRes
import androidx.core.content.res.ResourcesCompat

/**
 * Builds styled text from pieces: each in its own font, underlined, or clickable. A builder from
 * [newBuilder] joins texts and links: a link's URL comes from its loader when the link is tapped, and
 * the builder's onLinkClick is handed that loader.
 */
class SpannableBuilder private constructor(
    private val context: Context,
    @ColorInt private val textColor: Int,
    private val onLinkClick: (((String?) -> Unit) -> Unit) -> Unit
) {
    /**
     * The text built so far; every call appends to this one builder.
     */
    private val built = SpannableStringBuilder()

    fun text(@StringRes res: Int): SpannableBuilder = apply { built.append(context.getString(res)) }

    /**
     * The link covers only the text appended here, from the old end to the new one.
     */
    fun link(@StringRes res: Int, urlLoader: ((String?) -> Unit) -> Unit): SpannableBuilder = apply {
        val start = built.length
        built.append(context.getString(res))
        built.setSpan(object : ClickableSpan() {
            // The tap hands over the loader, not a URL, so the URL is only fetched once the link
            // is tapped.
            override fun onClick(widget: View) = onLinkClick(urlLoader)

            // The link keeps its underline and is drawn in the builder's colour, not the theme's link colour.
            override fun updateDrawState(paint: TextPaint) {
                super.updateDrawState(paint)
                paint.color = textColor
            }
        }, start, built.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * Gives the builder itself, not a copy, so later calls still change the text returned.
     */
    fun build(): CharSequence = built

    /**
     * One piece of [buildSpannable]; its styles cover only its own text.
     */
    data class SpanData(
        val string: String?,
        @FontRes val font: Int? = null,
        val underline: Boolean = false,
        val onClick: (() -> Unit)? = null
    )

    /**
     * Sets the typeface both when drawing and when measuring, so lines are laid out for the same
     * font they are drawn in.
     */
    private class FontSpan(private val typeface: Typeface) : MetricAffectingSpan() {
        override fun updateDrawState(paint: TextPaint) {
            paint.typeface = typeface
        }

        override fun updateMeasureState(paint: TextPaint) {
            paint.typeface = typeface
        }
    }

    companion object {
        /**
         * Links are blue unless another colour is given.
         */
        fun newBuilder(context: Context, @ColorInt textColor: Int = Color.BLUE, onLinkClick: (((String?) -> Unit) -> Unit) -> Unit) =
            SpannableBuilder(context, textColor, onLinkClick)

        /** The pieces one after the other; a clickable piece needs a LinkMovementMethod on its view. */
        fun buildSpannable(context: Context, spans: List<SpanData>): CharSequence = SpannableStringBuilder().apply {
            spans.forEach { span ->
                val start = length
                append(span.string.orEmpty())
                // Each style covers just this piece, from its start to the current end.
                fun mark(what: Any) = setSpan(what, start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                span.font?.let { ResourcesCompat.getFont(context, it) }?.let { mark(FontSpan(it)) }
                if (span.underline) mark(UnderlineSpan())
                span.onClick?.let { onClick ->
                    mark(object : ClickableSpan() {
                        override fun onClick(widget: View) = onClick()

                        override fun updateDrawState(paint: TextPaint) {
                            // Does not call super, so the piece keeps its own colour and is
                            // underlined only when asked.
                            paint.isUnderlineText = span.underline
                        }
                    })
                }
            }
        }
    }
}
