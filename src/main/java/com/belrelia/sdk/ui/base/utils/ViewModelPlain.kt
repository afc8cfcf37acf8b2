package com.belrelia.sdk.ui.base.utils

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.reflect.KClass

// The call form with the owner as the first argument.

fun <T : ViewModel> getViewModel(owner: ViewModelStoreOwner, cls: KClass<T>, factory: (() -> T)?): T = owner.getViewModel(cls, factory)
