package com.belrelia.sdk.ui.template

import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.belrelia.sdk.ui.R

/**
 * A message banner over a screen: a text coloured by its [Type], an optional icon that closes it, and an
 * optional timer that hides it. Each call returns the banner so that a banner is set up in one chain.
 */
class AXSBanner(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    enum class Type(val background: Int, val text: Int) {
        Info(R.color.axs_banner_info, R.color.axs_banner_text_light),
        Warning(R.color.axs_banner_warning, R.color.axs_banner_text_dark),
        Success(R.color.axs_banner_success, R.color.axs_banner_text_light),
        Error(R.color.axs_banner_error, R.color.axs_banner_text_light)
    }

    private val messageView = TextView(context).apply { movementMethod = LinkMovementMethod.getInstance() }
    private val iconView = ImageView(context)
    private val hideLater = Runnable { hide() }
    private var onHidden: (() -> Unit)? = null

    init {
        val padding = (12 * resources.displayMetrics.density).toInt()
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(messageView, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(iconView)
        })
        reset()
        visibility = GONE
    }

    /** Clears the message, the icon and the timer. */
    fun reset(): AXSBanner = apply {
        messageView.text = null
        iconView.setImageDrawable(null)
        iconView.setOnClickListener(null)
        iconView.visibility = GONE
        removeCallbacks(hideLater)
        onHidden = null
    }

    fun message(type: Type, message: CharSequence): AXSBanner = apply {
        setBackgroundColor(ContextCompat.getColor(context, type.background))
        messageView.setTextColor(ContextCompat.getColor(context, type.text))
        messageView.text = message
    }

    fun message(type: Type, @StringRes message: Int): AXSBanner = message(type, context.getText(message))

    /** Shows [icon]; a tap on it hides the banner, then runs [onClick]. */
    fun icon(@DrawableRes icon: Int, onClick: ((AXSBanner) -> Unit)? = null): AXSBanner = apply {
        iconView.setImageResource(icon)
        iconView.visibility = VISIBLE
        iconView.setOnClickListener {
            hide()
            onClick?.invoke(this)
        }
    }

    /** Hides the banner [duration] ms after it is shown, then runs [onHidden]. */
    fun autoHide(duration: Long = DEFAULT_AUTO_HIDE_MS, onHidden: (() -> Unit)? = null): AXSBanner = apply {
        this.onHidden = onHidden
        removeCallbacks(hideLater)
        postDelayed(hideLater, duration)
    }

    fun show() {
        visibility = VISIBLE
    }

    fun hide() {
        removeCallbacks(hideLater)
        visibility = GONE
        onHidden?.let {
            onHidden = null
            it()
        }
    }

    companion object {
        const val DEFAULT_AUTO_HIDE_MS = 3000L
    }
}
