package com.belrelia.sdk.core.api.notifications

import com.belrelia.sdk.core.models.AXSInboxNotification

/**
 * A page of inbox notifications.
 */
class NotificationsResponse : ArrayList<AXSInboxNotification>()

/**
 * The count the backend gives for unread inbox notifications.
 */
data class NotificationsCountResponse(val unreadCount: Int)
