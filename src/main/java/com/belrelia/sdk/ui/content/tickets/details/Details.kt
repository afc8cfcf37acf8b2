package com.belrelia.sdk.ui.content.tickets.details

import android.content.Context
import com.belrelia.sdk.ui.R

/**
 * Texts the ticket screens share.
 */
object Details {
    /** "Updated N minutes ago" (HTML) for data read [secondsAgo] seconds ago; null or under a minute is "just now". */
    fun lastUpdateDescription(secondsAgo: Long?, context: Context?): String {
        // Whole minutes, rounded down: 119 seconds gives 1 minute, and 59 gives "just now".
        val minutes = (secondsAgo ?: 0) / 60
        // Without a context the text is empty.
        return context?.run {
            if (minutes < 1) getString(R.string.axs_ticket_detail_updated_now)
            else resources.getQuantityString(R.plurals.axs_ticket_detail_updated_minutes_ago, minutes.toInt(), minutes)
        }.orEmpty()
    }
}
