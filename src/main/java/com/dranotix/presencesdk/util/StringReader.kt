/*
 * Reads string resources by id through the context it holds.
 */
package com.dranotix.presencesdk.util

import android.content.Context
import androidx.annotation.StringRes

class StringReader(private val context: Context) {
    fun read(@StringRes id: Int): String = context.getString(id)
}
