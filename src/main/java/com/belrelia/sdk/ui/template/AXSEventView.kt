/*
 * Inflates an event layout into this ConstraintLayout and fills the title, date and venue from an
 * AXSEvent. The three shorter constructors chain to the full one with R.layout.axs_widget_event. A
 * subclass may pass another layout, but fromEvent still looks up the same three view ids.
 * formatEventDate is static, so code outside the view can split an event start into weekday, date
 * and time in the region's local zone.
 */
package com.belrelia.sdk.ui.template

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.annotation.StyleableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.TextViewCompat
import com.belrelia.sdk.core.models.AXSEvent
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.data.Services
import com.belrelia.sdk.ui.base.utils.ext.inflate
import com.belrelia.sdk.ui.data.DateFormatStyle
import com.belrelia.sdk.ui.data.dateFormatter
import com.belrelia.sdk.ui.data.dayOfWeekFormatter
import com.belrelia.sdk.ui.data.timeFormatter

/**
 * An event: its title, date and venue, from [layoutRes] (which subclasses may give, with these views in it).
 */
open class AXSEventView(context: Context, attrs: AttributeSet?, defStyle: Int, defStyleRes: Int, @LayoutRes layoutRes: Int) :
    ConstraintLayout(context, attrs, defStyle, defStyleRes) {
    /**
     * With no attributes, the default style and style resource are both 0.
     */
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : this(context, attrs, defStyle, 0, R.layout.axs_widget_event)

    init {
        // Runs for every constructor, so the views exist before fromEvent or applyTextAttrs looks
        // them up.
        context.inflate(layoutRes, this, true)
    }

    /** Styles [view] with the text appearance and the colour the attributes give, where they give one. */
    protected fun applyTextAttrs(view: TextView, attributes: TypedArray, @StyleableRes styleIndex: Int, @StyleableRes colorIndex: Int) {
        // A resource id of 0 means the attribute is absent, so no appearance is applied. The
        // colour is set afterwards, so it overrides any colour from the appearance.
        attributes.getResourceId(styleIndex, 0).takeIf { it != 0 }?.let { TextViewCompat.setTextAppearance(view, it) }
        attributes.getColorStateList(colorIndex)?.let { view.setTextColor(it) }
    }

    open fun fromEvent(event: AXSEvent) {
        findViewById<TextView>(R.id.axsEventTitle).text = event.title
        // The time already begins with a space, so only day and date need one between them. For an
        // undated event, day and time are empty and only the TBD text shows, after a leading
        // space.
        findViewById<TextView>(R.id.axsEventDate).text = formatEventDate(context, event).run { "$day $date$time" }
        // A null venue title or city is dropped, so no stray comma appears; when both are null the
        // text is empty.
        findViewById<TextView>(R.id.axsEventVenue).text = listOfNotNull(event.venue.title, event.venue.city).joinToString(", ")
    }

    /** An event's weekday, date and time (the time with a space before it), in the events' local time. */
    class EventDate(val day: String, val date: String, val time: String)

    companion object {
        @JvmStatic
        fun formatEventDate(context: Context, event: AXSEvent): EventDate {
            val start = event.startDate
            // A start without a date gives the TBD text in place of the date, with empty day and
            // time.
            return if (start.date == null) EventDate("", context.getString(R.string.axs_event_date_tbd), "")
            else EventDate(
                start.format(Services.dayOfWeekFormatter(useLocalTime = true)).orEmpty(),
                start.format(Services.dateFormatter(DateFormatStyle.Medium, useLocalTime = true)).orEmpty(),
                " " + start.format(Services.timeFormatter(DateFormatStyle.Short, useLocalTime = true))
            )
        }
    }
}
