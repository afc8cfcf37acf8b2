package com.belrelia.sdk.ui.base.utils

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.reflect.KClass

/**
 * The owner's view model of class [cls]: the one the previous screen handed to this one, else the one
 * [factory] makes, else a new one; kept while the owner lives.
 */
fun <T : ViewModel> ViewModelStoreOwner.getViewModel(cls: KClass<T>, factory: (() -> T)? = null): T {
    val key = (this as? Fragment)?.arguments?.getString(NavArgs.KEY)
    // The factory runs only when the owner's store has no model of this class, so a handed model
    // is taken only on the first call.
    return ViewModelProvider(this, object : ViewModelProvider.Factory {
        override fun <V : ViewModel> create(modelClass: Class<V>): V = modelClass.cast(
            key?.let { NavArgs.take(it, modelClass) } ?: factory?.invoke() ?: modelClass.getDeclaredConstructor().newInstance()
        )!!
    }).get(cls.java)
}

inline fun <reified T : ViewModel> Fragment.lazyViewModel(): Lazy<T> = lazy { getViewModel(T::class) }
