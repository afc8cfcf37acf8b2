package com.belrelia.sdk.ui.content.tickets.transfer

import com.belrelia.sdk.core.models.AXSOrder
import com.belrelia.sdk.ui.base.template.BaseViewModel
import com.belrelia.sdk.ui.content.tickets.Tickets

/** The screen to transfer mobile ID tickets of [order]; [onNotificationAction] tells Your Tickets what happened. */
class TransferFlashTicketsViewModel(val order: AXSOrder, val onNotificationAction: ((Tickets.Notification) -> Unit)? = null) : BaseViewModel()
