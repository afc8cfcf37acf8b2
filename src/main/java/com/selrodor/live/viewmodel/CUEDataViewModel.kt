package com.selrodor.live.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import com.selrodor.live.model.CUEData
import com.selrodor.live.repository.ApiKeys
import com.selrodor.live.repository.data.CUEDataRepository

/** The current CUE data of an activity: the cached copy until the download for the API key arrives. */
class CUEDataViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = CUEDataRepository(application)
    private val cueData = MediatorLiveData<CUEData?>()

    fun getCueData(): LiveData<CUEData?> = cueData

    fun fetch(apiKey: String = ApiKeys.getApiKey()) {
        val cached = repository.get()
        // Until the download answers, each cached value is published.
        cueData.addSource(cached) { cueData.value = it }
        cueData.addSource(repository.fetch(apiKey)) {
            // The first download result detaches the cache, so a late cached value cannot
            // overwrite fresh data.
            cueData.removeSource(cached)
            cueData.value = it
        }
    }
}
