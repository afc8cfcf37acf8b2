package com.belrelia.sdk.ui.content.tickets.details.base

import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.template.AXSBanner

/**
 * Where a ticket details screen shows its messages.
 */
interface SdkMessageHandler {
    fun show(config: MessageConfig)

    fun hide()

    /** A message; a dismissible one goes away when tapped; an action shows as a button labelled [actionLabel]. */
    class MessageConfig(
        val type: MessageType,
        val message: CharSequence,
        val isDismissibleClick: Boolean = false,
        val actionLabel: String? = null,
        val onAction: (() -> Unit)? = null
    )

    enum class MessageType {
        Info, Warning, Success, Error;

        companion object {
            /**
             * Converts by name, so a banner type with no MessageType of the same name throws.
             */
            fun fromBannerType(type: AXSBanner.Type): MessageType = valueOf(type.name)
        }
    }
}

/** Shows the messages on [banner]. */
class BannerMessageHandler(private val banner: AXSBanner) : SdkMessageHandler {
    override fun show(config: SdkMessageHandler.MessageConfig) {
        // Converts by name, so both enums must keep the same names.
        banner.reset().message(AXSBanner.Type.valueOf(config.type.name), config.message)
        config.actionLabel?.let { banner.button(it) { config.onAction?.invoke() } }
        // Dismissible messages get a close icon, and tapping the banner hides it.
        if (config.isDismissibleClick) banner.icon(R.drawable.axs_ic_close).onClick { it.hide() }
        banner.show()
    }

    override fun hide() = banner.hide()
}
