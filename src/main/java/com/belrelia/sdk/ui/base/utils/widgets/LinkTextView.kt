package com.belrelia.sdk.ui.base.utils.widgets

import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A text view whose links can be tapped.
 */
class LinkTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    init {
        // Without LinkMovementMethod, taps on link spans in the text are not passed on to the
        // links.
        movementMethod = LinkMovementMethod.getInstance()
    }
}
