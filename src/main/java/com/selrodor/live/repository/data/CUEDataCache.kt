package com.selrodor.live.repository.data

import android.content.Context

/** Keeps the last CUE data downloaded, as its JSON text. */
internal class CUEDataCache(context: Context) {
    private val preferences = context.getSharedPreferences("cue_data", Context.MODE_PRIVATE)

    fun load(): String? = preferences.getString("json", null)

    /**
     * apply commits in memory at once and writes to disk in the background, so load sees the new
     * text immediately.
     */
    fun save(data: String) = preferences.edit().putString("json", data).apply()
}
