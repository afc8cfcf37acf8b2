package com.belrelia.sdk.ui.content.other

import com.belrelia.sdk.ui.base.template.BaseViewModel

/**
 * The page the web page screen shows: [url] under [title], or the URL that [urlLoader] finds when the
 * screen opens; [needLogin] sends the user's session along.
 */
class WebPageViewModel(val url: String?, val title: String, val needLogin: Boolean) : BaseViewModel() {
    /**
     * Set only by the second constructor, where url is null.
     */
    var urlLoader: (((String?) -> Unit) -> Unit)? = null
        private set

    /**
     * url stays null, so the screen uses only the URL the lookup gives.
     */
    constructor(title: String, needLogin: Boolean, urlLoader: ((String?) -> Unit) -> Unit) : this(null, title, needLogin) {
        this.urlLoader = urlLoader
    }
}
