/*
 * Picks one pending notification from the view's model and shows it in the tickets banner, or
 * hides the banner when none applies. The when branches set a priority: an invalidated order
 * history is reloaded and cleared with no banner, then come a refund donation, a sent verification
 * email, no internet, a failed order history and required verification. The chosen
 * NotificationData sets the banner's text, type and dismissal mode. The small Show*Action classes
 * carry the callbacks, and several hold this action to reach the view and its tabs.
 */
package com.belrelia.sdk.ui.template.tickets

import com.belrelia.sdk.core.utils.SpannableBuilder
import com.belrelia.sdk.core.utils.SpannableBuilder.SpanData
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.content.tickets.Tickets.Notification
import com.belrelia.sdk.ui.template.AXSBanner
import com.belrelia.sdk.ui.template.tickets.AXSYourTicketsView.NotificationData
import com.belrelia.sdk.ui.template.tickets.AXSYourTicketsView.TabData

/**
 * The view supplies the model, the context and the banner. The adapters in tabsData are refreshed
 * when a notification is cleared on hide.
 */
class ShowNotificationsAction(val view: AXSYourTicketsView,
                              val tabsData: ArrayList<TabData>) : (Unit) -> Unit {
    /**
     * The Unit argument carries nothing. with(view) makes model, context and findViewById resolve
     * against the view.
     */
    override fun invoke(unit: Unit): Unit = with(view) {
        val notificationData: NotificationData? = when {
            // This case is checked first, so a stale order history is reloaded and cleared before
            // anything else. Its null result hides the banner on this pass.
            model.notifications.contains(Notification.OrderHistoryInvalidated) -> {
                reloadOrderHistory()
                model.clearNotification(Notification.OrderHistoryInvalidated)
                null
            }
            // If several RefundDonated entries are queued, the first one wins. Its charity, and
            // with it the message and URL, may be null.
            model.notifications.any { it is Notification.RefundDonated } -> {
                val charity = model.notifications.first { it is Notification.RefundDonated }
                        as Notification.RefundDonated
                val message = charity.charity?.msg
                val learnMoreUrl = charity.charity?.url
                // The learn-more text exists only when a URL exists; otherwise it stays null.
                val learnMoreText = learnMoreUrl?.let { context.getString(R.string.axs_tickets_learn_more) }
                NotificationData(
                        notification = charity,
                        messageId = 0,
                        message = SpannableBuilder.buildSpannable(context!!, listOf(SpanData(context
                                .getString(R.string.axs_your_tickets_order_refund_donated),
                                R.font.axs_sdk_font_bold),
                                SpanData(message),
                                SpanData(learnMoreText, R.font.axs_sdk_font_black,
                                        onClick = ShowLearnMoreAction(this@ShowNotificationsAction, learnMoreUrl))
                        )),
                        type = AXSBanner.Type.Success,
                        isAutoHide = true,
                        autoHideDuration = 10000
                )
            }
            model.notifications
                    .contains(Notification.VerificationEmailSent) ->
                NotificationData(Notification.VerificationEmailSent,
                        messageId = R.string.axs_your_tickets_notification_email_sent,
                        isAutoHide = true)
            // isHideOnClick is false, so tapping the button opens mobile ID without clearing the
            // notification.
            model.notifications.contains(Notification.NoInternet) ->
                NotificationData(Notification.NoInternet,
                        messageId = R.string.axs_your_tickets_notification_no_internet,
                        type = AXSBanner.Type.Warning,
                        iconId = R.drawable.axs_ic_toolbar_close,
                        buttonTextId = R.string.axs_your_tickets_notification_no_internet_button,
                        isHideOnClick = false,
                        onButtonClick = ShowOpenMobileIdAction(this@ShowNotificationsAction))
            model.notifications.contains(Notification.OrderHistoryFailed) ->
                NotificationData(Notification.OrderHistoryFailed,
                        messageId = R.string.axs_your_tickets_notification_order_history_failed,
                        type = AXSBanner.Type.Warning,
                        onButtonClick = ShowReloadAction(this@ShowNotificationsAction))
            model.notifications
                    .contains(Notification.AccountVerificationRequired) ->
                NotificationData(Notification.AccountVerificationRequired,
                        messageId = R.string.axs_your_tickets_notification_verify_email,
                        type = AXSBanner.Type.Warning,
                        buttonTextId = R.string.axs_your_tickets_notification_verify_email_button,
                        iconId = R.drawable.axs_ic_toolbar_close,
                        onButtonClick = ShowVerifyEmailAction(this@ShowNotificationsAction))
            else -> null
        }
        if (notificationData != null) {
            // The hide, button and icon handlers share one onHide, so each way of dismissing
            // applies the same clearing rule.
            val onHide: () -> Unit = ShowNotificationLetLambda(notificationData, this@ShowNotificationsAction)
            // All configuration below goes to the banner returned by reset().
            val banner = findViewById<AXSBanner>(R.id.axsYourTicketsBanner)
                    .reset()
            // A built spannable message, such as the refund donation's, takes precedence over the
            // messageId resource.
            if (notificationData.message != null)
                banner.message(notificationData.type, notificationData.message)
            else
                banner.message(notificationData.type, notificationData.messageId)
            // Only one dismissal mode applies, in this order: auto-hide, then button, then icon.
            // For example, AccountVerificationRequired sets both button text and an icon, so it
            // gets only the button unless it auto-hides.
            if (notificationData.isAutoHide)
                banner.autoHide(notificationData.autoHideDuration, ShowBannerHideAction(notificationData,onHide))
            else if (notificationData.buttonTextId != null)
                banner.button(notificationData.buttonTextId, notificationData.isHideOnClick, ShowBannerButtonAction(notificationData, onHide))
            else if (notificationData.iconId != null)
                banner.icon(notificationData.iconId, ShowBannerIconAction(notificationData, onHide))
            // A click handler for the whole banner is attached only when the notification defines
            // one.
            notificationData.onClick?.let { banner.onClick(it) }
            banner.show()
        } else
            findViewById<AXSBanner>(R.id.axsYourTicketsBanner).hide()
    }
}
