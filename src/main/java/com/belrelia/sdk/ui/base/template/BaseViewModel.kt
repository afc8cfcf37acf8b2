package com.belrelia.sdk.ui.base.template

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * Base of the screens' view models: [scope] runs on the main thread until the view model is cleared.
 */
open class BaseViewModel : ViewModel() {
    /**
     * Main.immediate runs at once when the caller is already on the main thread; SupervisorJob
     * keeps one failing child from cancelling the rest.
     */
    @get:JvmName("scopeProp")
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun getScope(): CoroutineScope = scope

    /** What runs when the view model is cleared, as its observers' removal. */
    internal val onClear = mutableListOf<() -> Unit>()

    override fun onCleared() {
        scope.cancel()
        // Runs after the scope is cancelled, so no load can update a removed observer.
        onClear.forEach { it() }
    }
}
