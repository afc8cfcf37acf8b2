package com.belrelia.sdk.core.models

import java.util.Date

/** The user's orders, as the backend had them at [updated]. */
data class OrderHistory(val orders: List<AXSOrder>, val updated: Date)
