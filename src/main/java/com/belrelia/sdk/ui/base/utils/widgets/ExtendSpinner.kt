/*
 * A FrameLayout that shows one chosen item of a list and, on a tap, opens a focusable PopupWindow
 * under itself with a RecyclerView of all the items. setUpSpinner must come first: it stores the
 * items and the three view makers, then clears the choice. Choosing a row dismisses the popup and
 * goes through setSelection, which swaps the shown view and calls the listener.
 */
package com.belrelia.sdk.ui.base.utils.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belrelia.sdk.ui.base.utils.adapters.SimpleRecyclerViewAdapter
import com.belrelia.sdk.ui.base.utils.adapters.SimpleViewHolder
import com.belrelia.sdk.ui.base.utils.ext.inflate

/**
 * A drop-down choice: shows the chosen item (or the no-selection view), and a tap opens the list of items
 * under it; choosing one selects it and tells the listener.
 */
class ExtendSpinner(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var items: List<Any?> = emptyList()
    /**
     * Returns null when nothing should show for an empty choice; setSelection then leaves the
     * layout empty.
     */
    private var noSelectionView: (ViewGroup) -> View? = { null }
    private var selectedView: (ViewGroup, Any?) -> View = { _, _ -> View(context) }
    /**
     * Throws until setUpSpinner replaces it; the dropdown cannot open before that, since items
     * starts empty.
     */
    private var dropdownView: (ViewGroup) -> SimpleViewHolder<Any?> = { throw IllegalStateException("setUpSpinner first") }
    private var listener: ((Any, ExtendSpinner) -> Unit)? = null
    private var popup: PopupWindow? = null

    init {
        // Taps do nothing while disabled or before any items are set.
        setOnClickListener { if (isEnabled && items.isNotEmpty()) showDropdown() }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> setUpSpinner(
        items: List<T>,
        noSelectionView: (ViewGroup) -> View,
        selectedView: (ViewGroup, T) -> View,
        dropdownView: (ViewGroup) -> SimpleViewHolder<T>
    ) {
        this.items = items
        this.noSelectionView = noSelectionView
        // Wrapped so that the stored lambda takes Any? and casts back to T; these casts are
        // unchecked and rely on items holding only T.
        this.selectedView = { parent, item -> selectedView(parent, item as T) }
        this.dropdownView = dropdownView as (ViewGroup) -> SimpleViewHolder<Any?>
        // Clears the choice without calling the listener.
        setSelection(-1)
    }

    /** The same, with rows inflated from layouts and bound by the given binders. */
    fun <T> setUpSpinner(
        list: List<T>,
        @LayoutRes noSelectionLayout: Int?,
        @LayoutRes selectedLayout: Int,
        selectedBinder: View.(T) -> Unit,
        @LayoutRes dropdownLayout: Int,
        dropdownBinder: SimpleViewHolder<T>.(T) -> Unit
    ) = setUpSpinner(
        list,
        { parent -> noSelectionLayout?.let { context.inflate(it, parent) } ?: View(context) },
        { parent, item -> context.inflate(selectedLayout, parent).apply { selectedBinder(item) } },
        { parent -> SimpleViewHolder(dropdownLayout, parent, dropdownBinder) }
    )

    fun setOnSelectionChangedListener(listener: (Any, ExtendSpinner) -> Unit) {
        this.listener = listener
    }

    /** Shows the item at [index] and tells the listener; -1 (or an index out of the list) clears the choice. */
    fun setSelection(index: Int) {
        removeAllViews()
        val item = items.getOrNull(index)
        // Covers both an index outside the list, such as -1, and a null item inside it.
        if (item == null) {
            noSelectionView(this)?.let { addView(it) }
        } else {
            addView(selectedView(this, item))
            // The listener hears only real choices, never a cleared one.
            listener?.invoke(item, this)
        }
    }

    private fun showDropdown() {
        val list = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            // An item's id is the index of its first equal item in items.
            adapter = SimpleRecyclerViewAdapter(items, { items.indexOf(this).toLong() }) { parent ->
                dropdownView(parent).also { holder ->
                    holder.itemView.setOnClickListener {
                        popup?.dismiss()
                        // bindingAdapterPosition is the tapped row's index in items, since the
                        // adapter shows them in list order.
                        setSelection(holder.bindingAdapterPosition)
                    }
                }
            }
        }
        // The popup is as wide as the spinner and replaces any earlier one held in popup.
        popup = PopupWindow(list, width, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply { showAsDropDown(this@ExtendSpinner) }
    }
}
