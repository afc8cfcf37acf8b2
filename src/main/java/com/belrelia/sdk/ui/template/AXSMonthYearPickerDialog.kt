package com.belrelia.sdk.ui.template

import android.app.AlertDialog
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.NumberPicker
import java.util.Calendar

/**
 * Asks for a month and a year, such as a card's expiry: starts at [month] and [year] (else at this month),
 * offers this year and the next ones, and hands the choice to [onSelected] on OK.
 */
class AXSMonthYearPickerDialog(context: Context, month: Int?, year: Int?, onSelected: (month: Int, year: Int) -> Unit) : AlertDialog(context) {
    init {
        val now = Calendar.getInstance()
        val months = NumberPicker(context).apply {
            minValue = 1
            maxValue = 12
            // Calendar months run from 0, so 1 is added to fit the range 1 to 12.
            value = month ?: (now.get(Calendar.MONTH) + 1)
        }
        val years = NumberPicker(context).apply {
            minValue = now.get(Calendar.YEAR)
            // This year and the 20 after it, 21 values in all.
            maxValue = minValue + YEARS
            value = year ?: minValue
        }
        setView(LinearLayout(context).apply {
            gravity = Gravity.CENTER
            addView(months)
            addView(years)
        })
        // The values are read only on OK; dismissing the dialog calls nothing. The month is passed
        // on as 1 to 12.
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok)) { _, _ -> onSelected(months.value, years.value) }
    }

    private companion object {
        const val YEARS = 20
    }
}
