/*
 * Sets up the About screen's layout, title and back icon at construction, then in onViewCreated
 * fills the version line and wires the two legal rows. Each row navigates to the web page screen
 * with a model whose loader, launched in this fragment's scope, fetches the region's supported
 * locales and hands back the chosen URL, or null when the fetch returns nothing.
 */
package com.belrelia.sdk.ui.content.account.about

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.managers.locale.LocalesRepository.LegalData
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.template.BaseFragment
import com.belrelia.sdk.ui.base.utils.getNavController
import com.belrelia.sdk.ui.content.other.WebPageViewModel
import kotlinx.coroutines.launch

/**
 * About the SDK: its version, and the region's terms and privacy policy, which open on the web page screen.
 */
internal class AboutFragment : BaseFragment() {
    init {
        configureFragment {
            layout = R.layout.axs_account_about_fragment
            title = R.string.axs_account_about_title
            homeIcon = R.drawable.axs_ic_toolbar_back
            botBarVisible = false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.axsAccountAboutVersion).text = getString(R.string.axs_sign_in_sdk_version_format, AXSSDK.getVersion())
        // The URL is picked only when the page asks for it, not at tap time. The two rows differ
        // only in their title and in which LegalData field they read.
        view.findViewById<View>(R.id.axsAccountAboutTerms).setOnClickListener { open(R.string.axs_account_about_terms_and_conditions_title) { it.termsUrl } }
        view.findViewById<View>(R.id.axsAccountAboutPrivacy).setOnClickListener { open(R.string.axs_account_about_privacy_policy_title) { it.privacyUrl } }
    }

    /** Opens the legal page that [pick] chooses under [title]. */
    private fun open(@StringRes title: Int, pick: (LegalData) -> String) = getNavController().navigate(
        R.id.action_axs_account_about_to_web_page,
        WebPageViewModel(getString(title), true) { loaded -> scope.launch { loaded(AXSSDK.locales.fetchSupportedLocales()?.let(pick)) } }
    )
}
