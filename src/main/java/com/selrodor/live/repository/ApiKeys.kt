package com.selrodor.live.repository

import com.selrodor.live.utils.content.DemoFilter

/** The CUE API key the module works with: the demo key until the host app sets its own. */
object ApiKeys {
    /**
     * Until setApiKey runs, DemoFilter.isDemoApiKey holds for the current key.
     */
    private var apiKey = DemoFilter.DEMO_API_KEY

    @JvmStatic
    fun getApiKey(): String = apiKey

    @JvmStatic
    fun setApiKey(key: String) {
        apiKey = key
    }
}
