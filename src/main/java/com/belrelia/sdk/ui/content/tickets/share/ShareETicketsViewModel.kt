package com.belrelia.sdk.ui.content.tickets.share

import com.belrelia.sdk.core.models.AXSOrder
import com.belrelia.sdk.ui.base.template.BaseViewModel
import com.belrelia.sdk.ui.content.tickets.Tickets

/** The screen to share e-tickets of [order]; [onNotificationAction] tells Your Tickets what happened. */
class ShareETicketsViewModel(val order: AXSOrder, val onNotificationAction: ((Tickets.Notification) -> Unit)? = null) : BaseViewModel()
