package com.belrelia.sdk.ui.base.utils.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.core.widget.NestedScrollView

/** The scrolling content of a bottom sheet: a nested scroll, so that the sheet follows its scrolling. */
class BottomSheetNestedScrollView(context: Context, attrs: AttributeSet?) : NestedScrollView(context, attrs)
