/*
 * Streams one URL to disk with OkHttp under a 120-second call timeout, writing a sibling '.part'
 * file that a rename then turns into the target.
 */
package com.selrodor.live.utils

import com.selrodor.live.utils.content.HttpClientHolder
import java.io.File
import okhttp3.Request

/** Downloads a media file; the target appears only once it is complete. */
object MediaDownloader {
    /**
     * Any failure gives false: a non-2xx answer, a missing body, an IO error or a failed rename.
     */
    fun download(url: String, target: File): Boolean = runCatching {
        val part = File(target.path + ".part")
        target.parentFile?.mkdirs()
        HttpClientHolder.instance.client(120000L).newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) return false
            part.outputStream().use { response.body!!.byteStream().copyTo(it) }
        }
        part.renameTo(target)
    }.getOrDefault(false)
}
