package com.dranotix.presencesdk.localization

import android.content.Context
import com.dranotix.presencesdk.R

/** Builds the localized texts from the resources of the device's language. */
class LocalizationFacade(private val context: Context) {
    fun buildLocalization(): LocalizationMap {
        val keys = context.resources.getStringArray(R.array.presence_sdk_localization_keys)
        val values = context.resources.getStringArray(R.array.presence_sdk_localization_values)
        // Keys and values pair by index; extra entries on the longer side are dropped, and for a
        // repeated key the last value wins.
        return LocalizationMap(keys.zip(values).toMap())
    }
}
