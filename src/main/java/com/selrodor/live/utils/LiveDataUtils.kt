package com.selrodor.live.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

object LiveDataUtils {
    /** Observes [liveData] with [observer] once only, however often it is called. */
    fun <T> reObserve(liveData: LiveData<T>, owner: LifecycleOwner, observer: Observer<T>) {
        // Removing first lets the same observer rebind to a new owner without observe throwing.
        liveData.removeObserver(observer)
        liveData.observe(owner, observer)
    }
}
