package com.selrodor.live.repository.data

import android.content.Context
import com.selrodor.live.utils.content.HttpClientHolder
import okhttp3.Request

/** Downloads the CUE data of an API key from the CUE backend. */
class CUEDataNetwork(context: Context) {

    /** The JSON text, or null when the backend cannot be reached or does not answer 200. */
    fun download(apiKey: String): String? = runCatching {
        // backendUrl must end in '/', since "cue/" is appended directly.
        val request = Request.Builder().url("${backendUrl}cue/$apiKey").build()
        // Any failure, including the 30-second call timeout, becomes null through runCatching.
        HttpClientHolder.instance.client(30000L).newCall(request).execute().use {
            // The body is read inside use, before the response is closed.
            if (it.code == 200) it.body?.string() else null
        }
    }.getOrNull()

    companion object {
        /** The CUE backend's base URL, ending in '/': a setting of the module. */
        @JvmStatic
        var backendUrl = ""
    }
}
