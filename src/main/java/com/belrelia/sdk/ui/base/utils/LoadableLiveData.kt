package com.belrelia.sdk.ui.base.utils

import androidx.lifecycle.LiveData
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One state of a [LoadableLiveData]: whether a load runs, and the data (kept from before while it runs).
 */
class LoadableLiveDataState<out T>(isLoading: Boolean, data: T?) {
    /**
     * Renamed on the JVM because the getter would clash with isLoading() below.
     */
    @get:JvmName("isLoadingProp")
    val isLoading: Boolean = isLoading

    @get:JvmName("dataProp")
    val data: T? = data

    fun isLoading(): Boolean = isLoading

    fun getData(): T? = data
}

/**
 * Data that is loaded in the background: observers see the loading start and its end with the data,
 * which is null when the load failed.
 */
class LoadableLiveData<T>(initialData: T?) : LiveData<LoadableLiveDataState<T>>(LoadableLiveDataState(false, initialData)) {
    val data: T? get() = value?.data

    /**
     * Renamed on the JVM because the getter would clash with isLoading() below.
     */
    @get:JvmName("isLoadingProp")
    val isLoading: Boolean get() = value?.isLoading == true

    fun isLoading(): Boolean = isLoading

    /**
     * Runs [block] off the main thread in [scope] (which must run on the main thread) and posts its result;
     * a [silent] load posts no loading state first. A cancelled load ends with the data it had.
     */
    fun load(scope: CoroutineScope, silent: Boolean = false, block: suspend () -> T?) {
        scope.launch {
            // Set directly, not posted, so the scope must run on the main thread.
            if (!silent) value = LoadableLiveDataState(true, data)
            val result = try {
                withContext(Dispatchers.IO) { block() }
            } catch (e: CancellationException) {
                // A cancelled load clears the loading flag but keeps the earlier data, so
                // observers still see the load end.
                value = LoadableLiveDataState(false, data)
                throw e
            } catch (e: Exception) {
                // Any failure ends the load with null data, which observers read as a failed load.
                null
            }
            // Posted: even when the block ends at once, its end never reaches the observers inside the code
            // that started the load.
            withContext(Dispatchers.Main) { value = LoadableLiveDataState(false, result) }
        }
    }

    /** Forgets the data, so that observers do not handle it again. */
    fun clear() {
        // Observers of observeLoaded see no end of a load here, since no loading state comes
        // before it.
        value = LoadableLiveDataState(false, null)
    }
}
