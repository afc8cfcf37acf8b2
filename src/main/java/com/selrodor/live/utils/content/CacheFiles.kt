package com.selrodor.live.utils.content

import android.content.Context
import java.io.File
import java.util.UUID

/** Where downloaded media lives: one file per URL in the app's cache folder. */
object CacheFiles {
    /**
     * The same URL always maps to the same name; one ending "clip.mp4" gives <uuid>.mp4.
     */
    fun cachePath(context: Context, url: String): String =
        File(File(context.cacheDir, "cue_media"), "${UUID.nameUUIDFromBytes(url.toByteArray())}.${url.substringAfterLast('.')}").path
}
