package com.belrelia.sdk.ui.base.utils.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout

/** One face of a ticket card: its children are laid out by constraints on the card's background. */
class FormConstraintCardView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs)
