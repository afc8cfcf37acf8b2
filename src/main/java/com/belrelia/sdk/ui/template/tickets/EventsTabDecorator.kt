/*
 * Returns true for every index before the last item; with itemCount 4, indices 0 to 2 pass and 3
 * fails.
 */
package com.belrelia.sdk.ui.template.tickets

import androidx.recyclerview.widget.RecyclerView

object EventsTabDecorator : (Int, RecyclerView, RecyclerView.State) -> Boolean {
    override fun invoke(index: Int, recyclerView: RecyclerView, state: RecyclerView.State)
            : Boolean = index < state.itemCount - 1
}
