package com.belrelia.sdk.ui.content.other

import com.belrelia.sdk.ui.base.template.BaseViewModel

/**
 * The page the web page screen shows: [url] under [title]; [needLogin] sends the user's session along.
 */
class WebPageViewModel(val url: String?, val title: String, val needLogin: Boolean) : BaseViewModel()
