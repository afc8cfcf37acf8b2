package com.belrelia.sdk.core.utils

/** A callback with one value, for Java and Kotlin callers alike. */
interface Listener<T> {
    /**
     * Takes the value; nothing is handed back.
     */
    fun invoke(data: T)
}

/** A callback with the value and where it comes from. */
interface SourceListener<S, T> {
    fun invoke(source: S, data: T)
}
