package com.belrelia.sdk.ui.base.utils

import androidx.lifecycle.MutableLiveData

/**
 * Live data that always holds a value of its type, starting with [initial].
 */
open class AppLiveData<T>(initial: T) : MutableLiveData<T>(initial) {
    /**
     * Narrows the platform getter to T, since a value is set from the start.
     */
    @Suppress("UNCHECKED_CAST")
    override fun getValue(): T = super.getValue() as T
}
