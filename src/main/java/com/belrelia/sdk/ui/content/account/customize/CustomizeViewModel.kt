package com.belrelia.sdk.ui.content.account.customize

import com.belrelia.sdk.ui.base.data.Services
import com.belrelia.sdk.ui.base.template.BaseViewModel
import com.belrelia.sdk.ui.content.account.Account
import com.belrelia.sdk.ui.data.getUiPreferences
import com.belrelia.sdk.ui.data.repositories.SpecialTheme

/**
 * The mobile ID screen of the user [userData]: the theme the user chose, unless the app gives its own.
 */
class CustomizeViewModel(private val userData: Account.UserData) : BaseViewModel() {
    private val preferences = Services.getUiPreferences()

    val isSpecialThemeCustomized: Boolean get() = preferences.isSpecialThemeCustomized

    /**
     * A theme given by the app replaces the user's choice, so choosing a theme is then off.
     */
    val isCustomizationSupported: Boolean get() = !isSpecialThemeCustomized

    /**
     * With no saved theme, the default theme is used.
     */
    fun getCurrentTheme(): SpecialTheme = preferences.specialTheme ?: SpecialTheme.DEFAULT

    fun saveSelectedTheme(theme: SpecialTheme) {
        preferences.specialTheme = theme
    }

    fun getUser(): Account.UserData = userData
}
