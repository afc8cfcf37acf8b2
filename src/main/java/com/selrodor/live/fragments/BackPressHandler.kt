package com.selrodor.live.fragments

/** A fragment that may consume the back press; true when it did. */
interface BackPressHandler {
    /**
     * Returning false leaves the back press unconsumed.
     */
    fun onBackPressed(): Boolean
}
