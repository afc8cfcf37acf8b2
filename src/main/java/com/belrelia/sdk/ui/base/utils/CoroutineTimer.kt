package com.belrelia.sdk.ui.base.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Runs an action after [initialDelay] ms and then every [period] ms, until stopped or its scope ends.
 */
class CoroutineTimer(private val initialDelay: Long, private val period: Long) {
    private var action: () -> Unit = {}
    private var job: Job? = null

    fun onPeriod(action: () -> Unit): CoroutineTimer = apply { this.action = action }

    /** Starts the timer again from the beginning in [scope] and [context]. */
    fun start(scope: CoroutineScope, context: CoroutineContext) {
        // Cancels a previous run, so only one loop is ever live.
        job?.cancel()
        job = scope.launch(context) {
            delay(initialDelay)
            // Stops on cancellation; a cancelled delay also ends the loop.
            while (isActive) {
                // The action runs before each wait, so the first run comes after initialDelay and
                // the next ones every period.
                action()
                delay(period)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }
}
