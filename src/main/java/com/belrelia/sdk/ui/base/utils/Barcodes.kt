package com.belrelia.sdk.ui.base.utils

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter

/** The QR code of [text], [size] pixels wide; null for no text. */
fun barcodeBitmap(text: String?, size: Int = 300): Bitmap? = text?.let {
    val matrix = MultiFormatWriter().encode(it, BarcodeFormat.QR_CODE, size, size)
    // Row-major: index i is x = i % size, y = i / size; with size 300, i = 301 is (1, 1).
    val pixels = IntArray(size * size) { i -> if (matrix[i % size, i / size]) Color.BLACK else Color.WHITE }
    Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
}
