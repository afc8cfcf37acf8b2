package com.selrodor.live.utils

import java.util.concurrent.Executor
import java.util.concurrent.Executors

/** The module's shared services: one background thread that runs its jobs in order. */
class AppServices private constructor() {
    private val executor = Executors.newSingleThreadExecutor()

    fun executor(): Executor = executor

    companion object {
        /**
         * Stays null until init; get throws IllegalStateException before that.
         */
        private var services: AppServices? = null

        @JvmStatic
        @Synchronized
        fun init() {
            // Repeat calls keep the first instance, so jobs always share one thread.
            if (services == null) services = AppServices()
        }

        @JvmStatic
        fun get(): AppServices = checkNotNull(services) { "AppServices.init() first" }
    }
}
