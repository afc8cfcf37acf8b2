package com.belrelia.sdk.ui.data

import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.managers.locale.LocalesRepository.RegionData
import com.belrelia.sdk.ui.base.data.Services
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.TimeZone

enum class DateFormatStyle(val style: Int) { Short(DateFormat.SHORT), Medium(DateFormat.MEDIUM) }

/** The time zone of the user's region, where its events take place: what local-time formatters use. */
private val localZone: TimeZone
    get() = TimeZone.getTimeZone(when (AXSSDK.locales.region) {
        RegionData.US -> "America/New_York"
        RegionData.UK -> "Europe/London"
        RegionData.SE -> "Europe/Stockholm"
        RegionData.VEGAS -> "America/Los_Angeles"
    })

/**
 * Without local time the formatter keeps the device's default zone. It returns the same formatter.
 */
private fun DateFormat.inZone(useLocalTime: Boolean) = apply { if (useLocalTime) timeZone = localZone }

/** Dates in [style]; [useLocalTime] shows them in the events' local time, else in the device's. */
fun Services.dateFormatter(style: DateFormatStyle, useLocalTime: Boolean = false): DateFormat =
    DateFormat.getDateInstance(style.style).inZone(useLocalTime)

fun Services.timeFormatter(style: DateFormatStyle, useLocalTime: Boolean = false): DateFormat =
    DateFormat.getTimeInstance(style.style).inZone(useLocalTime)

/**
 * The full weekday name in the default locale, such as "Monday".
 */
fun Services.dayOfWeekFormatter(useLocalTime: Boolean = false): DateFormat = SimpleDateFormat("EEEE").inZone(useLocalTime)

/** The short name of the zone that local-time formatters use. */
val Services.localTimeZone: String? get() = localZone.getDisplayName(false, TimeZone.SHORT)
