package com.dranotix.presencesdk

import android.content.Context

/** The presence SDK as its screens see it. */
class PresenceSDK private constructor(context: Context) {
    /**
     * Read once from the resources, when the object is made.
     */
    val versionNumber: String = context.getString(R.string.presence_sdk_version_number)

    companion object {
        @JvmStatic
        fun getPresenceSDK(context: Context) = PresenceSDK(context.applicationContext)
    }
}
