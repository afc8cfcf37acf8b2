package com.belrelia.sdk.ui.base.utils.ext

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.belrelia.sdk.ui.base.utils.InputForm
import com.google.android.material.textfield.TextInputLayout

fun View.makeVisible() {
    visibility = View.VISIBLE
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

fun View.postDelayed(delayMillis: Long, action: () -> Unit) {
    postDelayed({ action() }, delayMillis)
}

fun TextView.clearText() {
    text = null
}

fun TextView.addOnTextChangedListener(listener: (String) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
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
        spanned.removeSpan(link)
        spanned.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (fragment.isAdded) onUrlClick(link.url)
            }
        }, start, end, 0)
    }
    this.text = spanned
    movementMethod = LinkMovementMethod.getInstance()
}

fun Context.launchInBrowser(uri: Uri) {
    startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * Binds the field to the layout's text both ways; once the user has typed, a nonzero error code shows
 * [errorText] of it as the layout's error.
 */
fun InputForm.Field<String>.bind(lifecycleOwner: LifecycleOwner, layout: TextInputLayout, errorText: (Int) -> String?) {
    val editText = layout.editText ?: return
    var typed = false
    observe(lifecycleOwner) { if (editText.text.toString() != it) editText.setText(it) }
    editText.addOnTextChangedListener {
        typed = true
        if (it != value) value = it
    }
    error.observe(lifecycleOwner) { code -> layout.error = if (typed && code != 0) errorText(code) else null }
}

/**
 * When a field of the form shows an error while none of [layouts] has the focus, focuses the field's
 * layout (given in the order the fields were registered) and scrolls [scrollView] to it.
 */
fun InputForm.registerRequestFocusOnError(lifecycleOwner: LifecycleOwner, layouts: List<TextInputLayout>, scrollView: ViewGroup) {
    fields.zip(layouts).forEach { (field, layout) ->
        field.error.observe(lifecycleOwner) {
            if (layout.error != null && layouts.none { it.hasFocus() }) {
                layout.requestFocus()
                scrollView.scrollTo(0, layout.top)
            }
        }
    }
}
