package com.selrodor.live.repository.data

import android.content.Context
import android.util.Log
import androidx.lifecycle.liveData
import com.selrodor.live.model.CUEData
import com.selrodor.live.repository.ApiKeys
import kotlinx.coroutines.Dispatchers

/**
 * Repository that handles CUEData objects.
 *
 * It supports:
 * - fetch operations (loading from the network and caching the result)
 * - get operations (if there is a cache)
 */

internal class CUEDataRepository(
    private val context: Context,
    private val localData: CUEDataCache = CUEDataCache(context),
    private val networkData: CUEDataNetwork = CUEDataNetwork(context),
    private val parser: CUEDataParser = CUEDataParser(context)
) {
    private var debug = false
    private val tag = "CUEDataRepository"

    fun fetch(apiKey: String = ApiKeys.getApiKey()) = liveData(Dispatchers.IO) {
        if (debug) Log.i(tag, "fetch")
        // Load data from network
        val dataString = networkData.download(apiKey)

        // A failed download leaves the cache untouched and emits nothing.
        dataString?.let {

            if (debug) Log.i(tag, "CUE data loaded from network")

            // Attempt to convert from string to object
            val data = parser.parse(it)
            data?.let {
                // Cache
                localData.save(dataString)
                if (debug) Log.i(tag, "CUE data cached")

                emit(data)
            }
        }
    }

    fun get() = liveData(Dispatchers.IO) {
        if (debug) Log.i(tag, "get")
        // Get cached data
        val dataString = localData.load()
        // A missing cache or one that fails to parse emits nothing, so observers keep their prior
        // value.
        dataString?.let {

            if (debug) Log.i(tag, "CUE data loaded from cache")

            // Attempt to convert from string to object
            val data = parser.parse(it)
            data?.let {
                emit(data)
            }
        }
    }
}
