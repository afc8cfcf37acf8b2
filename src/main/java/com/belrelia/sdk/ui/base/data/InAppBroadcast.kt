package com.belrelia.sdk.ui.base.data

import android.content.Context
import android.content.Intent

/**
 * A request from the SDK's screens to the host app, sent as a broadcast within the app.
 */
sealed class InAppBroadcast {
    object NavigateToMyAccount : InAppBroadcast()
    object SeeAllOffers : InAppBroadcast()

    /**
     * The action is the prefix plus the class name, e.g.
     * com.belrelia.sdk.ui.broadcast.SeeAllOffers, so renaming a subclass changes its action.
     */
    val action: String get() = ACTION_PREFIX + javaClass.simpleName

    fun send(context: Context) {
        // Limited to this app's package, so it reaches no other app.
        context.sendBroadcast(Intent(action).setPackage(context.packageName))
    }

    companion object {
        const val ACTION_PREFIX = "com.belrelia.sdk.ui.broadcast."

        /**
         * Every request, one per subclass.
         */
        val all: List<InAppBroadcast> get() = listOf(NavigateToMyAccount, SeeAllOffers)
    }
}
