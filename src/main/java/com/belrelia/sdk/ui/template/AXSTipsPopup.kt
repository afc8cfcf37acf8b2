package com.belrelia.sdk.ui.template

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import com.belrelia.sdk.ui.base.utils.ext.inflate

/**
 * A tip in a bubble under a view; it closes when it is tapped, when its view leaves the screen, or on [close].
 */
class AXSTipsPopup private constructor(private val window: PopupWindow) {
    /**
     * Closing a tip that is already closed, or was never shown, does nothing.
     */
    fun close() = window.dismiss()

    companion object {
        /** Shows [layout] under [anchor] once the anchor is on the screen, centred on it with [Gravity.CENTER_HORIZONTAL]. */
        fun show(fragment: Fragment, @LayoutRes layout: Int, anchor: View, gravity: Int): AXSTipsPopup {
            val content = fragment.requireContext().inflate(layout, null)
            val window = PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            window.isOutsideTouchable = true
            content.setOnClickListener { window.dismiss() }
            // Waits for the anchor's layout, so its width is known and its window is there to show
            // the bubble in.
            anchor.post {
                // The fragment may have gone by the time the post runs.
                if (!fragment.isAdded) return@post
                // Measures the content before it is shown, so the centring offset can be worked
                // out.
                content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
                val centred = gravity and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.CENTER_HORIZONTAL
                // Example: an anchor 300 px wide and a bubble 200 px wide give an x offset of (300
                // - 200) / 2 = 50; a bubble wider than its anchor shifts left.
                window.showAsDropDown(anchor, if (centred) (anchor.width - content.measuredWidth) / 2 else 0, 0)
            }
            // The tip closes with its anchor, so it never stays on the screen over a view that is
            // gone.
            anchor.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) = Unit
                override fun onViewDetachedFromWindow(view: View) = window.dismiss()
            })
            return AXSTipsPopup(window)
        }
    }
}
