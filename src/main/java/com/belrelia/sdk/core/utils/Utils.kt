package com.belrelia.sdk.core.utils

/**
 * Drops the receiver and gives [value]: runs a call for its effect where an expression needs a value.
 */
infix fun <T, R> T.so(value: R): R = value
