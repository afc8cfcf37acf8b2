package com.belrelia.sdk.ui.base.utils.widgets

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * Holds content that is being loaded: while the effect is on, the content fades in and out.
 */
class ShimmerView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * Alpha runs from 1 to 0.3 over 700 ms and then back again without end, so one full pulse
     * takes 1.4 s.
     */
    private val shimmer = ObjectAnimator.ofFloat(this, View.ALPHA, 1f, 0.3f).apply {
        duration = 700
        repeatMode = ValueAnimator.REVERSE
        repeatCount = ValueAnimator.INFINITE
    }

    fun setEffectEnabled(enabled: Boolean) {
        if (enabled) {
            // This check keeps a running pulse from restarting.
            if (!shimmer.isStarted) shimmer.start()
        } else {
            shimmer.cancel()
            // Cancel leaves alpha wherever it stopped, so it is put back to fully opaque.
            alpha = 1f
        }
    }
}
