package com.belrelia.sdk.ui.base.utils.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A list of [items], each in a row from [factory], with the stable id [idProvider] gives.
 */
open class SimpleRecyclerViewAdapter<T>(items: List<T>, private val idProvider: T.() -> Long, private val factory: (ViewGroup) -> SimpleViewHolder<T>) :
    RecyclerView.Adapter<SimpleViewHolder<T>>() {
    protected var items: List<T> = items

    init {
        setHasStableIds(true)
    }

    /**
     * The adapter is not notified; the caller must call a notify method for the rows to change.
     */
    fun setData(items: List<T>) {
        this.items = items
    }

    override fun getItemCount() = items.size

    /**
     * Ids must be unique among the items, since stable ids are on.
     */
    override fun getItemId(position: Int) = items[position].idProvider()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = factory(parent)

    override fun onBindViewHolder(holder: SimpleViewHolder<T>, position: Int) = holder.bind(items[position])
}

/** Which rows of a [MultiTypeRecyclerViewAdapter] [create] makes: those of the items it [accepts]. */
class ViewTypeHandler<T>(val accepts: (T) -> Boolean, val create: (ViewGroup) -> SimpleViewHolder<out T>)

/**
 * A list whose rows come from the first handler that accepts the row's item.
 */
class MultiTypeRecyclerViewAdapter<T>(items: List<T>, idProvider: T.() -> Long, private vararg val handlers: ViewTypeHandler<T>) :
    SimpleRecyclerViewAdapter<T>(items, idProvider, { throw IllegalStateException() }) {
    // Every item must be accepted by some handler: the handler's index is the view type that
    // onCreateViewHolder looks up.
    override fun getItemViewType(position: Int) = handlers.indexOfFirst { it.accepts(items[position]) }

    // Replaces the base class's factory, which is therefore never called.
    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = handlers[viewType].create(parent) as SimpleViewHolder<T>
}
