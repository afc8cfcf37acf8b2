package com.belrelia.sdk.ui.base.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner

// The call forms with the live data as the first argument.

fun <T> observe(liveData: LiveData<T>, lifecycleOwner: LifecycleOwner, observer: (T) -> Unit) =
    liveData.observe(lifecycleOwner) { observer(it) }

/**
 * Only values set after this call reach the observer; the value held now is skipped.
 */
fun <T> observeLater(liveData: LiveData<T>, lifecycleOwner: LifecycleOwner, observer: (T) -> Unit) =
    liveData.observeLater(lifecycleOwner, observer)
