/*
 * Shows the donation page for an order in a WebView and carries out the donation the user
 * confirms. The page's script reports the chosen charity through a JavaScript bridge to
 * DonationsViewModel. The confirm button is enabled only while a charity is selected. While
 * donationProgress loads, a spinner replaces the button; on success the screen navigates up to the
 * order details destination, and on a null result a warning banner appears.
 */
package com.belrelia.sdk.ui.content.tickets.details.donations

import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar
import com.belrelia.sdk.core.models.AXSCharity
import com.belrelia.sdk.core.utils.tryOrNull
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.template.BaseFragment
import com.belrelia.sdk.ui.base.utils.getNavController
import com.belrelia.sdk.ui.base.utils.lazyViewModel
import com.belrelia.sdk.ui.base.utils.observe
import com.belrelia.sdk.ui.base.utils.observeLater
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrInvisible
import com.belrelia.sdk.ui.template.AXSBanner
import com.google.gson.Gson

class DonationsFragment : BaseFragment() {

    private val model: DonationsViewModel by lazyViewModel()

    init {
        configureFragment {
            layout = R.layout.axs_tickets_donations_fragment
            homeIcon = R.drawable.axs_ic_toolbar_close
            toolbarVisible = true
            botBarVisible = false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The button starts disabled because the selection starts as null, and each bridge call
        // that yields null disables it again.
        model.selectedCharity.observe(this) {
            requireView()
                .findViewById<Button>(R.id.axsDonationsConfirmBtn)
                .isEnabled = it != null
        }
        model.donationProgress.observeLater(this) { progress ->
            requireView().findViewById<AXSBanner>(R.id.axsDonationsBanner).hide()
            requireView().findViewById<Button>(R.id.axsDonationsConfirmBtn)
                .makeVisibleOrInvisible(!progress.isLoading)
            requireView().findViewById<ProgressBar>(R.id.axsDonationsProgress)
                .makeVisibleOrInvisible(progress.isLoading)

            // A finished load with null data covers both a failed request and donate() running
            // with no charity selected, since the view model returns null in either case.
            if (!progress.isLoading) {
                if (progress.data != null) {
                    getNavController().navigateUp(
                        R.id.axs_order_details,
                        animated = true
                    )
                } else {
                    requireView().findViewById<AXSBanner>(R.id.axsDonationsBanner)
                        .reset()
                        .message(AXSBanner.Type.Warning, R.string.axs_generic_message)
                        .icon(R.drawable.axs_ic_toolbar_close)
                        .show()
                }
            }
        }
        requireView().findViewById<Button>(R.id.axsDonationsConfirmBtn)
            .setOnClickListener {
                model.donate()
            }

        requireView().findViewById<WebView>(R.id.axsDonationsWebView).apply {
            settings.javaScriptEnabled = true
            // Bridge used by the donations page to report the chosen charity as JSON
            addJavascriptInterface(object {
                @JavascriptInterface
                fun setSelectedCharity(charityStr: String) {
                    val charity = tryOrNull { Gson().fromJson(charityStr, AXSCharity::class.java) }
                    // Bridge methods run on a WebView background thread rather than the main
                    // thread, which is why selectCharity posts the value instead of setting it.
                    model.selectCharity(charity)
                }
            }, JS_INTERFACE)
            loadUrl(model.donationsUrl)
        }
    }

    companion object {
        /**
         * The page's script reaches the bridge as window.Android, so this name must match what the
         * page calls.
         */
        private const val JS_INTERFACE = "Android"
    }
}
