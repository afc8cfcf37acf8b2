package com.belrelia.sdk.ui.base.utils.adapters

import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.belrelia.sdk.ui.base.utils.ext.inflate

/**
 * A row made from [layout]: [bind] keeps the row's item in [itemData], then runs [binder] on it.
 */
open class SimpleViewHolder<T>(@LayoutRes layout: Int, parent: ViewGroup, private val binder: (SimpleViewHolder<T>.(T) -> Unit)? = null) :
    RecyclerView.ViewHolder(parent.context.inflate(layout, parent)) {
    val containerView: View get() = itemView

    /**
     * Renamed on the JVM because the getter would clash with getItemData() below.
     */
    @get:JvmName("itemDataProp")
    var itemData: T? = null

    fun getItemData(): T? = itemData

    val item: T? get() = itemData

    open fun bind(item: T) {
        // Stored before the binder runs, so the binder can read itemData.
        itemData = item
        binder?.invoke(this, item)
    }
}
