/*
 * Offers the view, text, form-field and inflate extensions of this package as plain functions that
 * take the receiver as their first argument. Each one forwards unchanged to the extension it
 * wraps.
 */
package com.belrelia.sdk.ui.base.utils.ext

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.belrelia.sdk.ui.base.utils.InputForm
import com.google.android.material.textfield.TextInputLayout

// The call forms with the receiver as the first argument.

fun makeVisibleOrGone(view: View, visible: Boolean) = view.makeVisibleOrGone(visible)

fun makeVisibleOrInvisible(view: View, visible: Boolean) = view.makeVisibleOrInvisible(visible)

/**
 * A tapped link reaches onUrlClick only while fragment is added.
 */
fun setWithUrlHandling(view: TextView, fragment: Fragment, text: String, onUrlClick: (String) -> Unit) =
    view.setWithUrlHandling(fragment, text, onUrlClick)

/**
 * Error codes of 0, and any code before the user has typed, clear the layout's error.
 */
fun bind(field: InputForm.Field<String>, lifecycleOwner: LifecycleOwner, layout: TextInputLayout, errorText: (Int) -> String?) =
    field.bind(lifecycleOwner, layout, errorText)

/**
 * Here attachToRoot must be passed, unlike the extension, which defaults it to false.
 */
fun inflate(context: Context, @LayoutRes layout: Int, parent: ViewGroup?, attachToRoot: Boolean): View = context.inflate(layout, parent, attachToRoot)
