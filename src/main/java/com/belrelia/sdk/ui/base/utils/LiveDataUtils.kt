package com.belrelia.sdk.ui.base.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.belrelia.sdk.ui.base.template.BaseViewModel
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

/** The main thread, where the screens run. */
val UI: CoroutineContext = Dispatchers.Main

/**
 * Like observe, but skips the value the live data holds now: only later values reach [observer].
 */
fun <T> LiveData<T>.observeLater(lifecycleOwner: LifecycleOwner, observer: (T) -> Unit) {
    val current = value
    // With no value held there is nothing to skip, so the first delivery always passes.
    var skip = current != null
    observe(lifecycleOwner) {
        // Only the first delivery can be skipped, and only when it is the very object held at
        // subscription; a newer value arriving first still passes.
        if (!skip || it !== current) observer(it)
        skip = false
    }
}

/**
 * Runs [action] each time the value changes from one that [onLoading] accepts to one that [onSuccess] accepts.
 */
fun <T> LiveData<T>.observeWith(owner: LifecycleOwner, onLoading: (T) -> Boolean, onSuccess: (T) -> Boolean, action: (T) -> Unit) {
    var loading = false
    observe(owner) {
        if (loading && onSuccess(it)) action(it)
        // The flag follows the previous value, so a success seen with no loading value before it
        // runs nothing.
        loading = onLoading(it)
    }
}

/**
 * Runs [observer] with the data each time a load ends, for as long as [owner] lives.
 */
fun <T> LoadableLiveData<T>.observeLoaded(owner: BaseViewModel, observer: (T?) -> Unit) {
    var loading = false
    val each = Observer<LoadableLiveDataState<T>> {
        if (loading && !it.isLoading) observer(it.data)
        loading = it.isLoading
    }
    // Not bound to a lifecycle: the removal when the view model clears is the only thing that ends
    // it.
    observeForever(each)
    owner.onClear += { removeObserver(each) }
}

/** Calls [observer] with each value while [lifecycleOwner] is active. */
fun <T> LiveData<T>.observe(lifecycleOwner: LifecycleOwner, observer: (T) -> Unit) {
    observe(lifecycleOwner, Observer { observer(it) })
}
