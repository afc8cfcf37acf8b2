package com.belrelia.sdk.ui.data.repositories

import androidx.annotation.StyleRes
import com.belrelia.sdk.ui.R

/**
 * The colour themes of the mobile ID screen: the four the user chooses from, and [Custom], the app's own.
 */
enum class SpecialTheme(@StyleRes val id: Int) {
    /**
     * UiPreferences stores the user's choice by constant name, so renaming a constant loses that
     * choice.
     */
    Orchid(R.style.Axs_Theme_Special_Orchid),
    Peach(R.style.Axs_Theme_Special_Peach),
    Mojito(R.style.Axs_Theme_Special_Mojito),
    Daffodil(R.style.Axs_Theme_Special_Daffodil),
    Custom(R.style.Axs_Theme_Special_Custom);

    companion object {
        val DEFAULT = Orchid
    }
}
