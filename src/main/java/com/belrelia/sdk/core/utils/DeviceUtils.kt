package com.belrelia.sdk.core.utils

import android.content.Context
import android.content.pm.PackageInfo

/**
 * Facts about the app the SDK runs in.
 */
object DeviceUtils {
    /**
     * Set by [init]; reading it before then throws.
     */
    lateinit var packageInfo: PackageInfo

    fun init(context: Context) {
        packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
    }
}
