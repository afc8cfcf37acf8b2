package com.belrelia.sdk.ui.template

import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.belrelia.sdk.ui.R

/**
 * A message banner over a screen: a text coloured by its [Type], an optional icon that closes it, an
 * optional button, an optional timer that hides it, and an optional action on a tap anywhere on it. Each call returns the banner so that a banner is set up in one chain.
 */
class AXSBanner(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    enum class Type(val background: Int, val text: Int) {
        Info(R.color.axs_banner_info, R.color.axs_banner_text_light),
        Warning(R.color.axs_banner_warning, R.color.axs_banner_text_dark),
        Success(R.color.axs_banner_success, R.color.axs_banner_text_light),
        Error(R.color.axs_banner_error, R.color.axs_banner_text_light)
    }

    /**
     * Lets links in the message be tapped.
     */
    private val messageView = TextView(context).apply { movementMethod = LinkMovementMethod.getInstance() }
    private val iconView = ImageView(context)
    private val buttonView = Button(context)
    /**
     * A single instance, so removeCallbacks can cancel a pending auto-hide.
     */
    private val hideLater = Runnable { hide() }
    private var onHidden: (() -> Unit)? = null

    init {
        // 12 dp in pixels, for example 36 px at density 3.
        val padding = (12 * resources.displayMetrics.density).toInt()
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(padding, padding, padding, padding)
            // Zero width with weight 1: the message takes the room the button and icon leave.
            addView(messageView, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(buttonView)
            addView(iconView)
        })
        reset()
        // Starts hidden; show() must be called.
        visibility = GONE
    }

    /** Clears the message, the icon, the button, the timer and the tap action. */
    fun reset(): AXSBanner = apply {
        messageView.text = null
        buttonView.visibility = GONE
        onClick(null)
        iconView.setImageDrawable(null)
        iconView.setOnClickListener(null)
        iconView.visibility = GONE
        removeCallbacks(hideLater)
        // Drops the hide callback without running it.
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
            // Hides first, so onClick can show the banner again.
            hide()
            onClick?.invoke(this)
        }
    }

    /** Shows a button labelled [text]; a tap on it hides the banner when [hideOnClick], then runs [onClick]. */
    fun button(text: CharSequence, hideOnClick: Boolean = true, onClick: (AXSBanner) -> Unit): AXSBanner = apply {
        buttonView.text = text
        buttonView.visibility = VISIBLE
        buttonView.setOnClickListener {
            if (hideOnClick) hide()
            onClick(this)
        }
    }

    fun button(@StringRes text: Int, hideOnClick: Boolean = true, onClick: (AXSBanner) -> Unit): AXSBanner =
        button(context.getText(text), hideOnClick, onClick)

    /** Runs [listener] on a tap on the banner; null: a tap does nothing. */
    fun onClick(listener: ((AXSBanner) -> Unit)?): AXSBanner = apply {
        // Wrapped so that the listener receives the banner.
        setOnClickListener(listener?.let { l -> OnClickListener { l(this) } })
        // Clearing the listener does not reset clickable, so this is set explicitly; otherwise the
        // banner would keep swallowing taps.
        isClickable = listener != null
    }

    /** Hides the banner [duration] ms after it is shown, then runs [onHidden]. */
    fun autoHide(duration: Long = DEFAULT_AUTO_HIDE_MS, onHidden: (() -> Unit)? = null): AXSBanner = apply {
        // The timer starts at this call and replaces any pending one.
        this.onHidden = onHidden
        removeCallbacks(hideLater)
        postDelayed(hideLater, duration)
    }

    fun show() {
        visibility = VISIBLE
    }

    fun hide() {
        // A manual hide also cancels a pending auto-hide.
        removeCallbacks(hideLater)
        visibility = GONE
        onHidden?.let {
            // Cleared before running, so it runs once and a callback that sets a new one keeps it.
            onHidden = null
            it()
        }
    }

    companion object {
        const val DEFAULT_AUTO_HIDE_MS = 3000L
    }
}
