package com.selrodor.live.utils

import android.util.Base64

/** Turns a photo's base64 text into the one-line form the share backend reads; null when it is not base64. */
object ImageEncoder {
    fun encode(photoBase64: String): String? = try {
        // DEFAULT decoding tolerates line breaks; NO_WRAP writes the result without them.
        Base64.encodeToString(Base64.decode(photoBase64, Base64.DEFAULT), Base64.NO_WRAP)
    } catch (e: IllegalArgumentException) {
        null
    }
}
