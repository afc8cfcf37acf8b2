package com.belrelia.sdk.ui.data

import android.content.Context
import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.data.Services
import com.belrelia.sdk.ui.data.repositories.SpecialTheme

/**
 * The screens' settings on this device: the mobile ID screen's theme and whether its tip has been shown,
 * and whether biometric sign-in is on.
 */
class UiPreferences(context: Context) {
    /**
     * Private to this app; every UiPreferences instance reads the same file.
     */
    private val preferences = context.getSharedPreferences("axs_ui_preferences", Context.MODE_PRIVATE)

    var customizeToolTipShowed: Boolean
        get() = preferences.getBoolean("customizeToolTipShowed", false)
        set(value) = preferences.edit().putBoolean("customizeToolTipShowed", value).apply()

    var bioAuthEnabled: Boolean
        get() = preferences.getBoolean("bioAuthEnabled", false)
        set(value) = preferences.edit().putBoolean("bioAuthEnabled", value).apply()

    /** The theme the user chose, if any. */
    var specialTheme: SpecialTheme?
        get() = preferences.getString("specialTheme", null)?.let { SpecialTheme.valueOf(it) }
        set(value) = preferences.edit().putString("specialTheme", value?.name).apply()

    /** Whether the app gives its own theme ([SpecialTheme.Custom]) by the resource `axs_special_theme_customized`. */
    val isSpecialThemeCustomized: Boolean = context.resources.getBoolean(R.bool.axs_special_theme_customized)
}

/**
 * A new instance on each call; all of them share one file.
 */
fun Services.getUiPreferences(): UiPreferences = UiPreferences(AXSSDK.context)
