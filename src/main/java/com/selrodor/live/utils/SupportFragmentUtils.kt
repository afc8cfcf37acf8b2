/*
 * Static helpers for fragments do six jobs: find a callback interface on the parent fragment or
 * the host activity, show or hide the host's action bar, and find the bundle holding a key by
 * searching up the fragment chain and then the activity intent. They also replace fragments,
 * report which permissions are denied, and send back presses to child fragments. Each helper takes
 * the fragment or manager it works on as an argument and keeps no state of its own.
 */
package com.selrodor.live.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.annotation.IdRes
import androidx.annotation.Keep
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.selrodor.live.fragments.BackPressHandler

@Keep
object SupportFragmentUtils {
    @Keep
    @JvmStatic
    fun <T> getListener(fragment: Fragment, clazz: Class<T>): T {
        // A null lookup becomes a RuntimeException, so use this only where the listener is
        // required.
        return getOptionalListener(fragment, clazz) ?: throw RuntimeException(
            "Activity must implement the interface")
    }

    @Keep
    @JvmStatic
    fun <T> getOptionalListener(fragment: Fragment, clazz: Class<T>): T? {
        val parent = fragment.parentFragment
        return when {
            // The parent fragment is checked before the activity, so a parent that implements the
            // interface wins even when the activity implements it too. requireActivity throws when
            // the fragment is not attached.
            parent != null && clazz.isInstance(parent) -> parent as T
            clazz.isInstance(fragment.requireActivity()) -> fragment.requireActivity() as T
            else -> null
        }
    }

    @Keep
    @JvmStatic
    fun getActionBar(fragment: Fragment): ActionBar? {
        // The host must be an AppCompatActivity or absent; with no activity the result is null.
        return (fragment.activity as AppCompatActivity?)?.supportActionBar
    }

    @Keep
    fun setActionBarVisible(fragment: Fragment, visible: Boolean) {
        // A fragment that is not added does nothing, so no action bar is touched.
        if (!fragment.isAdded) return

        (fragment.activity as AppCompatActivity?)?.let {
            with(it.supportActionBar) {
                // A host without an action bar leaves quietly through return@let.
                if (this == null) return@let

                if (visible) {
                    show()
                } else {
                    hide()
                }
            }
        }
    }

    @Keep
    @JvmStatic
    fun findExtraInBundle(fragment: Fragment, name: String): Bundle? {
        // The whole bundle that holds the key is returned, not the value. Lookup order is own
        // arguments, then ancestors, then the activity intent extras.
        val arguments = fragment.arguments
        if (arguments != null && arguments.containsKey(name)) {
            return arguments
        }

        val parent = fragment.parentFragment
        if (parent != null) {
            // Each recursive call also checks the intent extras, so the intent can be checked once
            // per ancestor level before this level's own fallback.
            val parentExtra = findExtraInBundle(parent, name)
            if (parentExtra != null) {
                return parentExtra
            }
        }

        val extras = fragment.activity?.intent?.extras
        return if (extras != null && extras.containsKey(name)) {
            extras
        } else {
            null
        }
    }

    @Keep
    @JvmStatic
    fun replaceFragment(fm: FragmentManager,
                        @IdRes containerId: Int,
                        fragment: Fragment,
                        tag: String?,
                        isAddToBack: Boolean) {
        val transaction = fm.beginTransaction()
        transaction.replace(containerId, fragment, tag)
        if (isAddToBack) {
            // The back stack entry is named with the same tag, which may be null.
            transaction.addToBackStack(tag)
        }
        // The commit is allowed after state is saved, but such a change may be lost when the
        // activity is restored.
        transaction.commitAllowingStateLoss()
    }

    @Keep
    @JvmStatic
    fun checkPermissions(context: Context, permissions: Array<String>): Array<String>? {
        val deniedPermissions = ArrayList<String>(permissions.size)

        for (permission in permissions) {
            if (context.checkCallingOrSelfPermission(permission)
                    != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permission)
            }
        }

        // It returns null, not an empty array, when every permission is granted. For example, two
        // granted and one denied gives a one-element array.
        return if (deniedPermissions.isEmpty()) null else deniedPermissions.toTypedArray()
    }

    /**
     * For each visible fragment, lets its topmost child fragment consume the back press,
     * otherwise pops the child back stack if it has entries.
     */
    @Keep
    @JvmStatic
    fun handleBackPress(fm: FragmentManager): Boolean {
        for (fragment in fm.fragments) {
            if (!fragment.isVisible) {
                continue
            }

            val childFm = fragment.childFragmentManager
            val childFragmentsCount = childFm.fragments.size
            if (childFragmentsCount > 0) {
                // The last fragment in the child list is treated as the topmost one.
                val lastFragment = childFm.fragments[childFragmentsCount - 1]
                if (lastFragment is BackPressHandler && lastFragment.onBackPressed()) {
                    return true
                }
            }

            // This runs when the top child is not a BackPressHandler or declined the press. Only
            // the first visible fragment that handles the press counts.
            if (childFm.backStackEntryCount > 0) {
                childFm.popBackStackImmediate()
                return true
            }
        }

        // False tells the caller that nothing consumed the press.
        return false
    }
}
