package com.selrodor.live.utils.content

import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

/** One OkHttp client for the module; each caller picks its timeout. */
class HttpClientHolder private constructor() {
    private val client = OkHttpClient()

    /** The type of the JSON bodies the module posts. */
    fun mediaType(): MediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * newBuilder shares the one client's connection pool and dispatcher; only the call timeout
     * differs per caller.
     */
    fun client(timeoutMs: Long): OkHttpClient = client.newBuilder().callTimeout(timeoutMs, TimeUnit.MILLISECONDS).build()

    companion object {
        @JvmStatic
        val instance = HttpClientHolder()
    }
}
