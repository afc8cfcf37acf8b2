package com.dranotix.presencesdk.localization

/** Localized texts by key; a key without a text gives an empty one. */
class LocalizationMap(private val texts: Map<String, String?>) {
    /**
     * Missing keys and null texts both give "".
     */
    fun getString(key: String): String = texts[key].orEmpty()
}
