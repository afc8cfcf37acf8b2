/*
 * Builds LiveData streams for cached content: one reports whether a single URL is cached, the
 * other gathers every resource URL that a CUEData object references and caches them. prefetch
 * classifies one URL and emits at most one CUEResource. cacheResources collects URLs into a set
 * from the client image, demo triggers, demo track and each service list, then caches them and
 * emits the resulting count. When the API key is a demo key, services that fail the demo test are
 * skipped, using trigger lists built by demoTriggerList.
 */
package com.selrodor.live.repository

import android.content.Context
import android.content.res.Resources
import android.text.TextUtils
import android.util.Log
import androidx.annotation.StringRes
import androidx.lifecycle.liveData
import com.selrodor.live.R
import com.selrodor.live.model.CUEData
import com.selrodor.live.utils.content.DemoFilter
import com.selrodor.live.utils.content.ResourceTypes
import com.selrodor.live.utils.content.ResourceUrlExtractor

internal class CUEResourceRepository(
    private val context: Context
) {

    companion object {
        /**
         * While false, the resource log in prefetch is never written.
         */
        private val debug = false
    }

    /**
     * isLoaded holds the cache check result, and is always false for an unknown type.
     */
    data class CUEResource(val url: String, val type: String, val isLoaded: Boolean)

    fun prefetch(url: String) = liveData {
        val type = ResourceTypes.getResourceType(url)
        /**
         * The unknown-type branch comes first, so such URLs are emitted without a cache lookup. A
         * known-type empty URL yields null.
         */
        val resource = when {
            type == "unknown" -> {
                CUEResource(url, type, false)
            }
            !TextUtils.isEmpty(url) -> {
                val hasCache = ResourceTypes.isCached(context, url)
                CUEResource(url, type, hasCache)
            }
            else -> null
        }
        /**
         * A null resource emits nothing, so observers receive no value for that case.
         */
        resource?.let {
            if (debug) Log.i("DownloadResourceRepo", "Loaded resource: $resource")
            emit(resource)
        }
    }

    fun cacheResources(cueData: CUEData) = liveData {
        val resources = context.resources
        // Computed once per call; it controls the demo filtering in all three service loops.
        val filterDemo = DemoFilter.isDemoApiKey(ApiKeys.getApiKey())
        // The hash set removes duplicates, so a URL used both as the client image and as a trigger
        // is cached once.
        val urls = hashSetOf<String>()

        // Cache Client Image:
        cueData.clientImageUrl.apply {
            if (!TextUtils.isEmpty(this)) urls.add(this)
        }
        // Cache Demo Triggers:
        cueData.demoTriggerLightShow.apply {
            if (!TextUtils.isEmpty(this)) urls.add(this)
        }
        cueData.demoTriggerSelfieCam.apply {
            if (!TextUtils.isEmpty(this)) urls.add(this)
        }
        cueData.demoTriggerTrivia.apply {
            if (!TextUtils.isEmpty(this)) urls.add(this)
        }
        // Cache Demo Track:
        cueData.demoTrackUrl.apply {
            if (!TextUtils.isEmpty(this)) urls.add(this)
        }
        // Cache Content:
        cueData.services?.run {
            lightShows?.let {
                val localTrigger = demoTriggerList(
                    resources = resources,
                    demoTrigger = cueData.demoTriggerLightShow,
                    localDemoTrigger = R.string.cue_demo_ls_trigger_03
                )
                // Light Show static content:
                for (service in it) {
                    // With demo filtering off, every light show contributes its URLs. With it on,
                    // only services that pass the demo test do.
                    if (filterDemo && !DemoFilter.isDemoLightShow(service, localTrigger)) continue
                    urls.addAll(ResourceUrlExtractor.lightShowUrls(context, service))
                }
            }
            selfieCams?.let {
                val localTrigger = demoTriggerList(
                    resources = resources,
                    demoTrigger = cueData.demoTriggerSelfieCam,
                    localDemoTrigger = R.string.cue_demo_sc_trigger_03
                )
                // SelfieCam static content:
                for (service in it) {
                    if (filterDemo && !DemoFilter.isDemoSelfieCam(service, localTrigger)) continue
                    urls.addAll(ResourceUrlExtractor.selfieCamUrls(context, service))
                }
            }
            triviaGames?.let {
                val localTrigger = demoTriggerList(
                    resources = resources,
                    demoTrigger = cueData.demoTriggerTrivia,
                    localDemoTrigger = R.string.cue_demo_trivia_trigger_03
                )
                // Trivia static content:
                for (service in it) {
                    if (filterDemo && !DemoFilter.isDemoTriviaGame(service, localTrigger)) continue
                    urls.addAll(ResourceUrlExtractor.triviaGameUrls(context, service))
                }
            }
        }

        // The count comes from cacheUrls, which receives the deduplicated set.
        val resourceCount = ResourceUrlExtractor.cacheUrls(context, urls)
        emit(resourceCount)
    }

    /**
     * Returns the localized trigger first, followed by the remote trigger when it is non-null. A
     * null demoTrigger gives a one-element list.
     */
    private fun demoTriggerList(
        resources: Resources,
        demoTrigger: String?,
        @StringRes localDemoTrigger: Int
    ): MutableList<String> {
        val localTriggerText = resources.getString(localDemoTrigger)
        val localTriggers = listOf(localTriggerText)
        val demoTriggerList = ArrayList<String>(localTriggers)
        demoTrigger?.let { demoTriggerList.add(it) }
        return demoTriggerList
    }
}
