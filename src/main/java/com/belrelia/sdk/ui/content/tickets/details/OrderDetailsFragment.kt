package com.belrelia.sdk.ui.content.tickets.details

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.FragmentNavigator
import androidx.navigation.fragment.findNavController
import com.belrelia.sdk.core.models.AXSOrder
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.utils.getNavController
import com.belrelia.sdk.ui.base.utils.getViewModel
import com.belrelia.sdk.ui.content.tickets.Tickets
import com.belrelia.sdk.ui.content.tickets.details.eticket.ETicketsViewModel
import com.belrelia.sdk.ui.content.tickets.details.mixed.MixedTicketsViewModel
import com.belrelia.sdk.ui.content.tickets.details.mobileid.MobileIdViewModel

/**
 * The order details destination: opens its order's screen over itself (e-tickets, mobile ID, or the
 * mixed screen of a mobile ID order with tickets on sale), stays under it on the back stack while the
 * order's screens show, and goes when the user comes back to it.
 */
open class OrderDetailsFragment : Fragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Routes only on first creation, because after a restore the order's screen is already on
        // the back stack.
        if (savedInstanceState == null) route()
    }

    protected open fun route() = getViewModel(OrderDetailsViewModel::class).let { open(it.order, it.onNotificationAction) }

    /**
     * Veritix orders always get e-tickets, whatever their listings. Otherwise, listings lead to
     * the mixed screen.
     */
    protected fun open(order: AXSOrder, onNotificationAction: ((Tickets.Notification) -> Unit)?) = when {
        order.system == AXSOrder.System.Veritix -> getNavController().navigate(R.id.axs_e_tickets, ETicketsViewModel(order, onNotificationAction))
        order.listings.isNotEmpty() -> getNavController().navigate(R.id.axs_mixed_tickets, MixedTicketsViewModel(order, onNotificationAction))
        else -> getNavController().navigate(R.id.axs_mobile_id, MobileIdViewModel(order, onNotificationAction))
    }

    override fun onResume() {
        super.onResume()
        // On the first resume the order's screen is already current. This destination is on top
        // only once the user returns, and it is then popped so back skips it.
        val current = findNavController().currentDestination as? FragmentNavigator.Destination
        if (current?.className == javaClass.name) findNavController().popBackStack()
    }
}
