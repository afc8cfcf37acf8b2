/*
 * Shows a page in a WebView with a spinner while each page loads. The page comes either from the
 * model's URL or from an asynchronous urlLoader that calls back with one. When the model needs
 * login, each load sends the SDK's access token as a bearer header.
 */
package com.belrelia.sdk.ui.content.other

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.template.BaseFragment
import com.belrelia.sdk.ui.base.utils.getViewModel
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrGone

/**
 * Shows a web page inside the SDK; links on it open in the same view.
 */
class WebPageFragment : BaseFragment() {
    private val model by lazy { getViewModel(WebPageViewModel::class, null) }

    init {
        configureFragment {
            layout = R.layout.axs_web_page_fragment
            homeIcon = R.drawable.axs_ic_toolbar_back
            botBarVisible = false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Sets the activity's title, not a toolbar of its own.
        activity?.title = model.title
        val progress = view.findViewById<View>(R.id.axsWebPageProgress)
        val webView = view.findViewById<WebView>(R.id.axsWebPage)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) = progress.makeVisibleOrGone(true)
            override fun onPageFinished(view: WebView, url: String?) = progress.makeVisibleOrGone(false)
        }
        // Null when login is not needed or there is no token, and then no header is sent.
        val session = AXSSDK.accessToken?.takeIf { model.needLogin }
        // A null URL loads nothing. Without a session the header map is empty.
        val load = { url: String? -> url?.let { webView.loadUrl(it, session?.let { mapOf("Authorization" to "Bearer $it") }.orEmpty()) } }
        // With a urlLoader, the page loads only when it calls back. Otherwise the model's url
        // loads at once.
        model.urlLoader?.invoke { load(it) } ?: load(model.url)
    }
}
