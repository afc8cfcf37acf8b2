package com.belrelia.sdk.ui.base.utils.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.belrelia.sdk.ui.base.utils.ext.inflate

/**
 * One dot per page of a pager; [bind]'s binder marks the dot of the current page.
 */
class RecyclerViewPagerIndicator(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private var pager: ViewPager2? = null
    private var itemLayout = 0
    private var binder: (View, Int, Boolean) -> Unit = { _, _, _ -> }

    /**
     * The fields are stored before the callbacks are registered because the first flush at the end
     * reads all three.
     */
    fun bind(pager: ViewPager2, @LayoutRes itemLayout: Int, binder: (View, Int, Boolean) -> Unit) {
        this.pager = pager
        this.itemLayout = itemLayout
        this.binder = binder
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = flush(false)
        })
        // Only the adapter present at bind time is observed. Only its onChanged triggers a redraw.
        pager.adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = flush(false)
        })
        flush(false)
    }

    /** Draws the dots again for the pager's pages; [animate] is taken and the dots change at once. */
    fun flush(animate: Boolean) {
        val pager = pager ?: return
        val count = pager.adapter?.itemCount ?: 0
        // Surplus dots are removed from the end and missing ones are added at the end, so existing
        // dot views are reused. Every dot is then bound again.
        while (childCount > count) removeViewAt(childCount - 1)
        while (childCount < count) addView(context.inflate(itemLayout, this))
        // Example: 3 pages with page 1 current give binder calls (dot 0, 0, false), (dot 1, 1,
        // true) and (dot 2, 2, false).
        for (index in 0 until count) binder(getChildAt(index), index, index == pager.currentItem)
    }
}
