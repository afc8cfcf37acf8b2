/*
 * An inbox notification: its title and body, whether it was read, and when it was created.
 */
package com.belrelia.sdk.core.models

import java.util.Date

data class AXSInboxNotification(val id: String, val title: String?, val body: String?, val read: Boolean, val created: Date?)
