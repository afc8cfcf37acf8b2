/*
 * Rewrites each URLSpan in a TextView's current text into a ClickableSpan over the same range that
 * passes the URL to the optional callback. It then sets LinkMovementMethod so taps reach the
 * spans; with a null callback, taps do nothing.
 */
@file:JvmName("QuickModernAccountsLoginFragmentKt")

package com.dranotix.presencesdk.login

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView

@Suppress("LongMethod", "EXTENSION_SHADOWED_BY_MEMBER_FUNCTION")
fun TextView.handleUrlClicks(onUrlClick: ((String) -> Unit)? = null) {
    val spannableText = SpannableStringBuilder.valueOf(text)

    spannableText.getSpans(0, spannableText.length, URLSpan::class.java).forEach {
        spannableText.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    onUrlClick?.invoke(it.url)
                }
            },
            spannableText.getSpanStart(it),
            spannableText.getSpanEnd(it),
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        // Removing the URLSpan leaves the new span as the only clickable one on that range, so
        // only the callback handles the tap.
        spannableText.removeSpan(it)
    }
    text = spannableText
    movementMethod = LinkMovementMethod.getInstance()
}
