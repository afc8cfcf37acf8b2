package com.belrelia.sdk.ui.content.tickets

import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.managers.locale.LocalesRepository.LegalData
import com.belrelia.sdk.ui.base.template.BaseViewModel
import kotlinx.coroutines.launch

/**
 * The Your Tickets screen's menu: the region's terms and privacy pages, and signing out.
 */
class YourTicketsViewModel : BaseViewModel() {
    fun loadTermsUrl(callback: (String?) -> Unit) = load(callback) { it.termsUrl }

    fun loadPrivacyUrl(callback: (String?) -> Unit) = load(callback) { it.privacyUrl }

    fun logout() = AXSSDK.user.logout()

    private fun load(callback: (String?) -> Unit, pick: (LegalData) -> String) {
        // A null fetch result still reaches the callback, as null.
        scope.launch { callback(AXSSDK.locales.fetchSupportedLocales()?.let(pick)) }
    }
}
