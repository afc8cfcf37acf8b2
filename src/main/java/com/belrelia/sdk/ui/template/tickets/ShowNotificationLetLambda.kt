/*
 * Acts as the shared banner hide callback. For hide-on-click notifications it clears the
 * notification from the model, then refreshes every tab adapter so the rows redraw.
 */
package com.belrelia.sdk.ui.template.tickets

class ShowNotificationLetLambda(private val notification: AXSYourTicketsView.NotificationData,
                                private val action: ShowNotificationsAction) : () -> Unit {
    override fun invoke() {
        if (notification.isHideOnClick) {
            action.view.model.clearNotification(notification.notification)
            for (tab in action.tabsData) tab.adapter.notifyDataSetChanged()
        }
    }
}
