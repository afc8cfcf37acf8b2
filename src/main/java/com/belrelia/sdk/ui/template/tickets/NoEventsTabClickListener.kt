package com.belrelia.sdk.ui.template.tickets

import android.view.View
import com.belrelia.sdk.ui.base.data.InAppBroadcast

/** Listens to clicks of the item that displays when no events are present in the Tab.*/
class NoEventsTabClickListener(private val holder: AXSYourTicketsView.NoEventsTabHolder)
    : View.OnClickListener {

    /** Sends [InAppBroadcast.SeeAllOffers] when Events tab is empty. */
    override fun onClick(view: View) = InAppBroadcast.SeeAllOffers.send(holder.itemView.context)
}
