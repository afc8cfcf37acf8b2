package com.belrelia.sdk.ui.content.tickets.details

import com.belrelia.sdk.core.models.AXSOrder
import com.belrelia.sdk.ui.base.template.BaseViewModel
import com.belrelia.sdk.ui.content.tickets.Tickets

/** The order the order details destination opens; [onNotificationAction] tells Your Tickets what happened there. */
class OrderDetailsViewModel(val order: AXSOrder, val onNotificationAction: ((Tickets.Notification) -> Unit)?) : BaseViewModel()
