package com.belrelia.sdk.ui.base.utils.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** The SDK's text view, that its layouts and views style as one. */
open class ExtTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs)
