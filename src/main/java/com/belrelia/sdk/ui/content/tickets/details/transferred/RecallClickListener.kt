package com.belrelia.sdk.ui.content.tickets.details.transferred

import android.view.View
import com.belrelia.sdk.ui.base.utils.getViewModel

/** Takes back the sending that the transfer details screen shows. */
internal class RecallClickListener(private val fragment: TransferDetailsFragment) : View.OnClickListener {
    /**
     * The model is looked up through the fragment when the click happens, not held by the
     * listener.
     */
    override fun onClick(v: View?) = fragment.getViewModel(TransferDetailsViewModel::class).recall()
}
