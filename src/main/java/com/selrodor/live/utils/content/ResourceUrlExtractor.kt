package com.selrodor.live.utils.content

import android.content.Context
import com.selrodor.live.model.SelfieCam
import com.selrodor.live.model.TriviaGame
import com.selrodor.live.model.lightshow.LightShow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The media URLs each service plays, and their caching. */
object ResourceUrlExtractor {
    /**
     * Flashes without a url contribute nothing.
     */
    fun lightShowUrls(context: Context, service: LightShow): Collection<String> = service.flashes.mapNotNull { it.url }

    fun selfieCamUrls(context: Context, service: SelfieCam): Collection<String> = listOfNotNull(service.frameUrl)

    fun triviaGameUrls(context: Context, service: TriviaGame): Collection<String> = service.imageUrls

    /** Prefetches every URL off the main thread (images block until cached) and returns how many it cached. */
    suspend fun cacheUrls(context: Context, urls: Set<String>): Int = withContext(Dispatchers.IO) {
        // Prefetches run one after another on an IO thread. The result counts those that returned
        // true, and the Set has already dropped duplicate URLs.
        urls.count { ResourceTypes.prefetch(context, it) }
    }
}
