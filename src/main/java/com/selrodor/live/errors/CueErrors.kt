package com.selrodor.live.errors

import android.content.Context
import android.util.Log

/** Reports the module's errors to the log. */
object CueErrors {
    fun report(context: Context, message: String) {
        // Logs at error level under the tag CueErrors.
        Log.e("CueErrors", message)
    }
}
