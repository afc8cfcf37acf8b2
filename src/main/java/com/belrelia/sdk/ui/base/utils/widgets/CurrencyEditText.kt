package com.belrelia.sdk.ui.base.utils.widgets

import android.content.Context
import android.util.AttributeSet
import com.belrelia.sdk.core.managers.locale.LocalesRepository
import com.belrelia.sdk.ui.base.utils.ext.addOnTextChangedListener
import com.google.android.material.textfield.TextInputEditText
import java.text.NumberFormat

/**
 * A field for an amount of money: the digits typed are read as the smallest units of the currency (cents),
 * and shown as the amount in the [setFormat] format, as a till does ("2500" shows "$25.00").
 */
class CurrencyEditText(context: Context, attrs: AttributeSet?) : TextInputEditText(context, attrs) {
    private var format: NumberFormat? = null

    init {
        addOnTextChangedListener { text ->
            val format = format ?: return@addOnTextChangedListener
            val digits = text.filter(Char::isDigit)
            // Example: with 2 fraction digits, "2500" is 25.00, shown as "$25.00" in a dollar
            // format; no digits give an empty field.
            val amount = if (digits.isEmpty()) "" else format.format(digits.toBigDecimal().movePointLeft(format.maximumFractionDigits))
            if (amount != text) {
                // This runs the listener again, and that pass finds the text already formatted and
                // stops.
                setText(amount)
                // Keeps the cursor at the end, where the next digit goes.
                setSelection(amount.length)
            }
        }
    }

    /** Shows amounts in [format], the currency format of [region] (or of an order's currency there). */
    fun setFormat(format: NumberFormat, region: LocalesRepository.RegionData) {
        this.format = format
        // Reassigning the text runs the listener, which reformats the current digits in the new
        // format.
        text = text
    }
}
