/*
 * A clickable vertical layout holding two centred text views. The primary text comes from the
 * axsPrimaryText attribute, and the secondary view shows only while its text is non-empty. The
 * properties route through the set methods, so the visibility rule holds whichever way the text is
 * set.
 */
package com.belrelia.sdk.ui.base.utils.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.belrelia.sdk.ui.R

/**
 * A button of two lines: the primary text (attribute `axsPrimaryText`), and a secondary line that shows
 * only while it has a text. Disabled, both lines are dimmed.
 */
class DoubleTextLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val primary = TextView(context)
    private val secondary = TextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        isClickable = true
        addView(primary)
        addView(secondary)
        // The typed array is recycled once the primary text has been read from it.
        context.obtainStyledAttributes(attrs, R.styleable.DoubleTextLayout).apply {
            primary.text = getText(R.styleable.DoubleTextLayout_axsPrimaryText)
            recycle()
        }
        // Starts with the secondary line hidden.
        setSecondaryText(null)
    }

    /**
     * The JvmName keeps this setter from clashing on the JVM with setPrimaryText, which has the
     * same signature.
     */
    @set:JvmName("assignPrimaryText")
    var primaryText: CharSequence?
        get() = primary.text
        set(value) = setPrimaryText(value)

    @set:JvmName("assignSecondaryText")
    var secondaryText: CharSequence?
        get() = secondary.text
        set(value) = setSecondaryText(value)

    fun setPrimaryText(text: CharSequence?) {
        primary.text = text
    }

    fun setSecondaryText(text: CharSequence?) {
        secondary.text = text
        secondary.isVisible = !text.isNullOrEmpty()
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Dims the whole layout, both lines at once, to half opacity while disabled.
        alpha = if (enabled) 1f else 0.5f
    }
}
