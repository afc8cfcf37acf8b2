package com.belrelia.sdk.core.models

import java.text.DateFormat
import java.util.Date

/**
 * A point in time as the backend sends it; [date] is null where the time is not known yet.
 */
data class AXSTime(val date: Date?) : Comparable<AXSTime> {
    /**
     * Null for an unknown time.
     */
    fun format(format: DateFormat): String? = date?.let { format.format(it) }

    /** An unknown time comes first. */
    override fun compareTo(other: AXSTime): Int = compareValues(date, other.date)

    companion object {
        // A fresh value on each read, never one kept from earlier.
        val now: AXSTime get() = AXSTime(Date())
    }
}
