package com.belrelia.sdk.ui.base.template

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.findNavController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/**
 * Base of the SDK's screens: inflates the layout of its [configureFragment] settings, hands the settings
 * to its host activity once the view exists, and answers the host's back and home presses.
 */
abstract class BaseFragment : Fragment() {
    /**
     * Filled before the view exists; [onCreateView] reads its layout.
     */
    val fragmentConfig = FragmentConfig()

    /** Runs while the screen exists, on the main thread. */
    val scope: CoroutineScope = MainScope()

    /** The activity that shows the screens and applies their settings. */
    interface Host {
        fun applyFragmentConfig(config: FragmentConfig)
    }

    /** The activity the screen is in, while it is attached. */
    @get:JvmName("lifecycleActivityProp")
    val lifecycleActivity: FragmentActivity? get() = activity

    /**
     * For Java callers, beside the property, whose getter is renamed by JvmName.
     */
    fun getLifecycleActivity(): FragmentActivity? = activity

    /** Changes the screen's settings; once its view exists, they apply at once. */
    fun configureFragment(block: FragmentConfig.() -> Unit) {
        fragmentConfig.block()
        // Before the view exists, [onViewCreated] applies the settings instead.
        if (view != null) applyFragmentConfig()
    }

    /**
     * A layout of 0 gives no view, so nothing of the screen's own is shown.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        if (fragmentConfig.layout != 0) inflater.inflate(fragmentConfig.layout, container, false) else null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Applies the settings made before the view existed.
        applyFragmentConfig()
    }

    private fun applyFragmentConfig() {
        // The options menu is asked for only when a menu is set.
        setHasOptionsMenu(fragmentConfig.menu != 0)
        (activity as? Host)?.applyFragmentConfig(fragmentConfig)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (fragmentConfig.menu != 0) inflater.inflate(fragmentConfig.menu, menu)
    }

    /** The back press; true when the screen has handled it. */
    open fun onBackPressed(): Boolean = false

    /** The toolbar's home press; true when handled. */
    open fun onHomePressed(): Boolean {
        navigateUp()
        return true
    }

    open fun navigateUp() {
        // When the nav graph has nothing to go up to, the activity's back press runs instead.
        if (!findNavController().navigateUp()) activity?.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every coroutine in [scope]; nothing launched in it runs after this.
        scope.cancel()
    }

    /** Applies the screen's settings again, once they have changed. */
    fun invalidateFragmentConfig() {
        if (view != null) applyFragmentConfig()
    }

    /** Asks the user for [permissions] that the app lacks; [onRequestPermissionsResult] tells whether all are granted. */
    fun requestPermissions(requestCode: Int, permissions: Array<String>) {
        // When every permission is already held, the answer comes at once and the user is not
        // asked.
        if (permissions.all { ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED }) {
            onRequestPermissionsResult(requestCode, true)
        } else {
            // The deprecated Fragment call is still the one that shows the system prompt.
            @Suppress("DEPRECATION")
            requestPermissions(permissions, requestCode)
        }
    }

    fun requestPermissions(requestCode: Int, permission: String) = requestPermissions(requestCode, arrayOf(permission))

    /** The answer to [requestPermissions]: whether every permission asked for is [granted]. */
    open fun onRequestPermissionsResult(requestCode: Int, granted: Boolean) = Unit

    /**
     * An empty result, as when the request is interrupted, counts as not granted.
     */
    @Deprecated("Answered by onRequestPermissionsResult(requestCode, granted)")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) =
        onRequestPermissionsResult(requestCode, grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
}
