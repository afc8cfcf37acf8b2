package com.belrelia.sdk.core.utils

/**
 * Drops the receiver and gives [value]: runs a call for its effect where an expression needs a value.
 */
infix fun <T, R> T.so(value: R): R = value

/** Whether [selector] gives the same value for every element (true for none). */
fun <T, K> Iterable<T>.sameBy(selector: (T) -> K): Boolean = map(selector).distinct().size <= 1

/** How many whole seconds ago this time was. */
fun java.util.Date.secondsAgo(): Long = (System.currentTimeMillis() - time) / 1000

/** The call form with the receiver as the first argument. */
@JvmName("soPlain")
fun <T, R> so(receiver: T, value: R): R = value

/** What [block] gives, or null when it throws. */
inline fun <T> tryOrNull(block: () -> T): T? = try {
    // Inline, so [block] may return from the caller.
    block()
} catch (e: Exception) {
    // Every Exception, a cancellation included, gives null; an Error is not caught.
    null
}
