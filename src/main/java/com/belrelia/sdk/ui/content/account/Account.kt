package com.belrelia.sdk.ui.content.account

import android.graphics.Bitmap
import com.belrelia.sdk.core.models.flashseats.User

/**
 * What the account screens share: My Account's banners, the answer of a form's call, and the account as
 * My Account shows it.
 */
object Account {
    /**
     * These are the banners My Account can show. A null value in the view model means no banner.
     */
    enum class Notification { PasswordUpdated, LoggedOut, LoadBalancesError }

    abstract class SimpleResponse {
        object Success : SimpleResponse()
        /**
         * The message comes from the server and may be null.
         */
        class Error(val message: String?) : SimpleResponse()
    }

    /** The signed-in user, the mobile ID members linked to the account and, for a single member, its balance. */
    class UserData(val firstName: String?, val lastName: String?, val email: String?, val image: Bitmap?, val linkedUsers: List<User>, val balance: Balance?)

    /** The sales balance of the member [user]. */
    class Balance(val user: User, val balance: Double)
}
