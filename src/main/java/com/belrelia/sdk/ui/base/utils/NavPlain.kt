package com.belrelia.sdk.ui.base.utils

import androidx.fragment.app.Fragment

// The call form with the fragment as the argument.

fun getNavController(fragment: Fragment): AppNavController = fragment.getNavController()
