package com.dranotix.presencesdk.login

import android.content.Context
import com.dranotix.presencesdk.R

/** The settings of the quick-login screen; the host sets them before it shows the screen. */
class ConfigManager private constructor(private val context: Context) {
    /** Shown on the sign-in button and put in place of the texts' wildcards. */
    var teamDisplayName: String = context.getString(R.string.presence_sdk_team_display_name)

    /** When true, the quick-login screen starts the sign-in as soon as it is set up. */
    var autoQuickLogin = false

    companion object {
        /**
         * The settings live in memory only, in this one instance.
         */
        private var instance: ConfigManager? = null

        /** One ConfigManager per application. */
        fun getInstance(context: Context): ConfigManager =
            instance?.takeIf { it.context === context.applicationContext }
                ?: ConfigManager(context.applicationContext).also { instance = it }
    }
}
