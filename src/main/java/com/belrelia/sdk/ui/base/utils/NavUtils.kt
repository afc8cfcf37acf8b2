package com.belrelia.sdk.ui.base.utils

import androidx.annotation.IdRes
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.navigation.NavController
import androidx.navigation.fragment.findNavController
import java.util.UUID

/**
 * A screen's navigation: [navigate] hands the next screen its view model, which that screen's
 * [getViewModel] then gives back.
 */
class AppNavController(val navController: NavController) {
    fun navigate(@IdRes action: Int, arg: ViewModel? = null) {
        // Only a random key goes into the bundle; the next screen's getViewModel trades it for the
        // model in NavArgs.
        navController.navigate(action, arg?.let { bundleOf(NavArgs.KEY to NavArgs.put(it)) })
    }

    /** Pops back to [fragmentId] (0: up one screen); false when it is not on the back stack. */
    fun navigateUp(@IdRes fragmentId: Int, inclusive: Boolean = false, animated: Boolean = false): Boolean =
        if (fragmentId == 0) navController.navigateUp() else navController.popBackStack(fragmentId, inclusive)

    /** Whether the screen [destinationId] is on the back stack. */
    fun has(@IdRes destinationId: Int): Boolean = runCatching { navController.getBackStackEntry(destinationId) }.isSuccess
}

fun Fragment.getNavController(): AppNavController = AppNavController(findNavController())

@get:JvmName("navControllerProp")
val Fragment.navController: AppNavController get() = getNavController()

/** The view models handed on by [AppNavController.navigate] until their screen takes them. */
internal object NavArgs {
    const val KEY = "axs_view_model"
    // A key is removed only when take finds a model of the asked type under it.
    private val handed = HashMap<String, ViewModel>()

    @Synchronized
    fun put(model: ViewModel): String = UUID.randomUUID().toString().also { handed[it] = model }

    @Synchronized
    fun take(key: String, type: Class<*>): ViewModel? = handed[key]?.takeIf { type.isInstance(it) }?.also { handed.remove(key) }
}
