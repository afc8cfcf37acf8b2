package com.belrelia.sdk.ui.base.utils.ext

import android.animation.LayoutTransition
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.LayoutRes
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.core.text.HtmlCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.belrelia.sdk.core.managers.locale.LocalesRepository.RegionData
import com.belrelia.sdk.core.models.flashseats.User
import com.belrelia.sdk.ui.base.utils.InputForm
import com.google.android.material.textfield.TextInputLayout

fun View.makeVisible() {
    visibility = View.VISIBLE
}

fun View.makeGone() {
    visibility = View.GONE
}

fun View.makeInvisible() {
    visibility = View.INVISIBLE
}

fun View.makeVisibleOrGone(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun View.makeVisibleOrInvisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.INVISIBLE
}

fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
}

/** Runs [action] after [delayMillis], unless the view has left its window by then. */
fun View.postDelayed(delayMillis: Long, action: () -> Unit) {
    // The check runs when the delay ends, not when it is scheduled.
    postDelayed({ if (isAttachedToWindow) action() }, delayMillis)
}

fun TextView.clearText() {
    text = null
}

fun TextView.addOnTextChangedListener(listener: (String) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        // Runs after each change, with the whole text.
        override fun afterTextChanged(s: Editable?) = listener(s.toString())
    })
}

/**
 * Shows the HTML [text] with its links clickable: a tapped link goes to [onUrlClick] while [fragment] is added.
 */
fun TextView.setWithUrlHandling(fragment: Fragment, text: String, onUrlClick: (String) -> Unit) {
    val spanned = SpannableStringBuilder(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY))
    spanned.getSpans(0, spanned.length, URLSpan::class.java).forEach { link ->
        val start = spanned.getSpanStart(link)
        val end = spanned.getSpanEnd(link)
        // The URLSpan is replaced by a ClickableSpan over the same range, so a tap goes to
        // onUrlClick instead of opening the link.
        spanned.removeSpan(link)
        spanned.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // A tap after the fragment is removed is dropped.
                if (fragment.isAdded) onUrlClick(link.url)
            }
        }, start, end, 0)
    }
    this.text = spanned
    // Without LinkMovementMethod the spans get no taps.
    movementMethod = LinkMovementMethod.getInstance()
}

/** Shows [html] with its links clickable; null shows nothing. */
fun TextView.setHtmlText(html: String?) {
    // A null text clears the view.
    text = html?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY) }
    movementMethod = LinkMovementMethod.getInstance()
}

/**
 * By default the view is returned detached; the parent only supplies the layout params.
 */
fun Context.inflate(@LayoutRes layout: Int, parent: ViewGroup?, attachToRoot: Boolean = false): View =
    LayoutInflater.from(this).inflate(layout, parent, attachToRoot)

fun Fragment.inflate(@LayoutRes layout: Int, parent: ViewGroup?, attachToRoot: Boolean): View =
    layoutInflater.inflate(layout, parent, attachToRoot)

fun Context.getQuantityString(@PluralsRes id: Int, quantity: Int, vararg args: Any?): String =
    resources.getQuantityString(id, quantity, *args)

/** The colour the theme gives the attribute [attr]. */
@ColorInt
fun Context?.getThemeColor(@AttrRes attr: Int): Int =
    TypedValue().also { this?.theme?.resolveAttribute(attr, it, true) }.data

fun TextView.setDrawableTint(@ColorInt color: Int) = TextViewCompat.setCompoundDrawableTintList(this, ColorStateList.valueOf(color))

/** Measures the view at its parent's width, as tall as its content. */
fun View.makeMeasureSpec() = measure(
    View.MeasureSpec.makeMeasureSpec((parent as View).width, View.MeasureSpec.EXACTLY),
    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
)

/**
 * Reassigning layoutParams requests a layout, so it is skipped when the height already matches.
 */
fun View.doOnLayoutWithHeight(height: Int) {
    if (layoutParams.height != height) {
        layoutParams = layoutParams.also { it.height = height }
    }
}

/** One line that scrolls when it is too long. */
fun TextView.marquee() {
    isSingleLine = true
    ellipsize = TextUtils.TruncateAt.MARQUEE
    // The marquee scrolls only while the view is selected.
    isSelected = true
}

/** Opens a map at the coordinates, or searches [label] when they are not known. */
fun Context.launchGeo(latitude: Double?, longitude: Double?, label: String) {
    // Example: 1.5, 2.5 and "A B" give "geo:1.5,2.5?q=1.5,2.5(A%20B)"; without coordinates, 0,0
    // with a query searches by the label.
    val uri = if (latitude != null && longitude != null) "geo:$latitude,$longitude?q=$latitude,$longitude(${Uri.encode(label)})"
    else "geo:0,0?q=${Uri.encode(label)}"
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
}

fun Activity.getScreenBrightness(): Float = window.attributes.screenBrightness

fun Activity.setScreenBrightness(value: Float) {
    // The window applies a change only when the attributes are set again; values run from 0 to 1,
    // and a negative one leaves the system brightness.
    window.attributes = window.attributes.also { it.screenBrightness = value }
}

/**
 * False when no network is active.
 */
@Suppress("DEPRECATION")
val Context.hasInternetConnection: Boolean
    get() = (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

/** Whether the SDK runs inside the vendor's own app, which brings its own menu and offers. */
fun Context.isAXSApp(): Boolean = packageName == AXS_APP_PACKAGE

const val AXS_APP_PACKAGE = "com.belrelia.app"

fun Context.launchInBrowser(uri: Uri) {
    // NEW_TASK lets this start from a context that is not an activity.
    startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * Binds the field to the layout's text both ways; once the user has typed, a nonzero error code shows
 * [errorText] of it as the layout's error.
 */
fun InputForm.Field<String>.bind(lifecycleOwner: LifecycleOwner, layout: TextInputLayout, errorText: (Int) -> String?) {
    // Without an edit text nothing is bound.
    val editText = layout.editText ?: return
    var typed = false
    // Set only when the text differs, so the value coming back from the text listener does not
    // reset the text and move the cursor.
    observe(lifecycleOwner) { if (editText.text.toString() != it) editText.setText(it) }
    editText.addOnTextChangedListener {
        typed = true
        // Compared first, so a text equal to the value sends no new value to the observer above.
        if (it != value) value = it
    }
    // No error shows until the text has changed once; code 0 means no error.
    error.observe(lifecycleOwner) { code -> layout.error = if (typed && code != 0) errorText(code) else null }
}

/**
 * When a field of the form shows an error while none of [layouts] has the focus, focuses the field's
 * layout (given in the order the fields were registered) and scrolls [scrollView] to it.
 */
fun InputForm.registerRequestFocusOnError(lifecycleOwner: LifecycleOwner, layouts: List<TextInputLayout>, scrollView: ViewGroup) {
    // Pairs by position; extra fields or layouts are left out.
    fields.zip(layouts).forEach { (field, layout) ->
        field.error.observe(lifecycleOwner) {
            // Reads the error the layout shows, and moves the focus only when no layout of the
            // form holds it.
            if (layout.error != null && layouts.none { it.hasFocus() }) {
                layout.requestFocus()
                scrollView.scrollTo(0, layout.top)
            }
        }
    }
}

// The account screens' extensions.

/** Animates the layout's changes of [transitionType] (a LayoutTransition type). */
fun ViewGroup.enableLayoutTransition(transitionType: Int) {
    (layoutTransition ?: LayoutTransition().also { layoutTransition = it }).enableTransitionType(transitionType)
}

/** The region of the member's account; an unknown one is the US. */
fun User.getRegion(): RegionData = RegionData.values().firstOrNull { it.name == regionId } ?: RegionData.US

fun Activity.hideKeyboard() = window.decorView.hideKeyboard()

/** Runs [onClick] when the end drawable of the text is tapped. */
@SuppressLint("ClickableViewAccessibility")
fun TextView.setOnCompoundDrawableClickListener(onClick: (TextView, Drawable) -> Unit) {
    // Index 2 is the right drawable. A tap counts when released within the drawable's width of the
    // right padding: width 400, padding 16, drawable 48 gives x from 336. Returning true consumes
    // the touch.
    setOnTouchListener { _, event ->
        val drawable = compoundDrawables[2]
        (drawable != null && event.action == MotionEvent.ACTION_UP && event.x >= width - paddingRight - drawable.bounds.width())
            .also { if (it) onClick(this, drawable!!) }
    }
}

/** Themes the views the activity makes from now on. */
fun Activity.applyTheme(@StyleRes themeId: Int) = setTheme(themeId)

/** Where [child], a view under this one, lies in this view. */
fun ViewGroup.getChildPosition(child: View, out: Point) {
    val rect = Rect()
    // The rect starts empty at 0,0, so the offset gives the child's top-left corner in this view's
    // coordinates.
    offsetDescendantRectToMyCoords(child, rect)
    out.set(rect.left, rect.top)
}

fun Fragment.hideKeyboard(view: View) = view.hideKeyboard()

/** Sets the text of the layout's field. */
infix fun TextInputLayout.setText(text: CharSequence?) {
    editText?.setText(text)
}

fun Context?.toast(@StringRes text: Int) {
    // A null context shows nothing.
    this?.let { Toast.makeText(it, text, Toast.LENGTH_SHORT).show() }
}

/**
 * Binds the field to the layout's text both ways, the text made by [formatter] and read by [parser] (a text
 * it cannot read gives null); once the user has typed, a nonzero error code shows [errorText] of it.
 */
fun <T> InputForm.Field<T>.bind(
    lifecycleOwner: LifecycleOwner, layout: TextInputLayout, formatter: (T) -> String, parser: (String) -> T?, errorText: (Int) -> String?
) {
    val editText = layout.editText ?: return
    var typed = false
    // A parser that throws reads as null.
    val read = { runCatching { parser(editText.text.toString()) }.getOrNull() }
    // The parsed text is compared, not the text, so a text that reads as the same value is not
    // rewritten while typing.
    observe(lifecycleOwner) { if (read() != it) editText.setText(it?.let(formatter)) }
    editText.addOnTextChangedListener {
        typed = true
        @Suppress("UNCHECKED_CAST")
        (read() as T).let { if (it != value) value = it }
    }
    error.observe(lifecycleOwner) { code -> layout.error = if (typed && code != 0) errorText(code) else null }
}
