/*
 * Shows a list with an optional header row before the items and an optional footer row after them.
 * All position arithmetic goes through headerCount. getItemViewType decides each row's kind, and
 * getItemId, onCreateViewHolder and onBindViewHolder all branch on that kind, so they stay in step
 * only through it. setData swaps the list and redraws every row.
 */
package com.belrelia.sdk.ui.base.utils.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A list of [list]'s items in rows from [listItemCreator], under an optional header row and over an
 * optional footer row (both bound with [Unit]); rows have the stable id [listItemToIdConverter] gives.
 */
open class HeaderFooterRecyclerViewAdapter<H, T, F>(
    list: List<T>,
    private val listItemToIdConverter: T.() -> Long,
    private val listHeaderItemCreator: ((ViewGroup) -> SimpleViewHolder<H>)?,
    private val listFooterItemCreator: ((ViewGroup) -> SimpleViewHolder<F>)?,
    private val listItemCreator: (ViewGroup) -> SimpleViewHolder<T>
) : RecyclerView.Adapter<SimpleViewHolder<*>>() {
    private var items: List<T> = list
    /**
     * 1 when a header creator was given, else 0; every position is shifted by it before items is
     * indexed.
     */
    private val headerCount get() = if (listHeaderItemCreator != null) 1 else 0

    init {
        // Stable ids let the view keep rows across notifyDataSetChanged. Each id from
        // listItemToIdConverter must differ from the others and from the header and footer ids.
        setHasStableIds(true)
    }

    fun setData(list: List<T>) {
        items = list
        notifyDataSetChanged()
    }

    /**
     * With a header, a footer and three items this is 5: position 0 is the header, 1 to 3 are the
     * items and 4 is the footer.
     */
    override fun getItemCount() = headerCount + items.size + (if (listFooterItemCreator != null) 1 else 0)

    override fun getItemViewType(position: Int) = when {
        position < headerCount -> HEADER
        // Anything past the items is the footer, which exists only when a footer creator was
        // given, since getItemCount counts it only then.
        position - headerCount < items.size -> ITEM
        else -> FOOTER
    }

    override fun getItemId(position: Int) = when (getItemViewType(position)) {
        // Fixed ids for the header and footer rows, at the two ends of the Long range.
        HEADER -> Long.MIN_VALUE
        FOOTER -> Long.MAX_VALUE
        else -> items[position - headerCount].listItemToIdConverter()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder<*> = when (viewType) {
        // The !! holds because HEADER and FOOTER positions arise only when their creator is
        // present.
        HEADER -> listHeaderItemCreator!!(parent)
        FOOTER -> listFooterItemCreator!!(parent)
        else -> listItemCreator(parent)
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: SimpleViewHolder<*>, position: Int) {
        // Header and footer rows have no item, so their holders are bound with Unit.
        if (getItemViewType(position) == ITEM) (holder as SimpleViewHolder<T>).bind(items[position - headerCount])
        else (holder as SimpleViewHolder<Unit>).bind(Unit)
    }

    private companion object {
        const val HEADER = 0
        const val ITEM = 1
        const val FOOTER = 2
    }
}

/** A list without a header, with an optional footer, whose ids [idExtractor] gives. */
fun <T> HeaderFooterRecyclerViewAdapter(
    list: List<T>,
    idExtractor: (T) -> Long,
    headerCreator: Nothing?,
    footerCreator: ((ViewGroup) -> SimpleViewHolder<Unit>)?,
    dataViewHolderCreator: (ViewGroup) -> SimpleViewHolder<T>
): HeaderFooterRecyclerViewAdapter<Unit, T, Unit> =
    HeaderFooterRecyclerViewAdapter<Unit, T, Unit>(list, { idExtractor(this) }, headerCreator, footerCreator, dataViewHolderCreator)

/** A list with an optional header and without a footer. */
fun <H, T> HeaderFooterRecyclerViewAdapter(
    list: List<T>,
    listItemToIdConverter: T.() -> Long,
    listHeaderItemCreator: ((ViewGroup) -> SimpleViewHolder<H>)?,
    listFooterItemCreator: Nothing?,
    listItemCreator: (ViewGroup) -> SimpleViewHolder<T>
): HeaderFooterRecyclerViewAdapter<H, T, Unit> =
    HeaderFooterRecyclerViewAdapter<H, T, Unit>(list, listItemToIdConverter, listHeaderItemCreator, listFooterItemCreator, listItemCreator)
