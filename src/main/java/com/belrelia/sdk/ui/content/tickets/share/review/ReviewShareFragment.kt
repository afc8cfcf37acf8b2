/*
 * Fills two text views from ReviewShareViewModel once the view exists. The share button starts
 * model.share(), and the screen then follows model.sharing. While a load runs, the progress view
 * takes the button's place. When it ends with true, the activity-wide AppViewModel reloads the
 * order history and the screen navigates away. When it ends with false, an error dialog shows.
 */
package com.belrelia.sdk.ui.content.tickets.share.review

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.data.models.AppViewModel
import com.belrelia.sdk.ui.base.template.BaseFragment
import com.belrelia.sdk.ui.base.utils.getNavController
import com.belrelia.sdk.ui.base.utils.getViewModel
import com.belrelia.sdk.ui.base.utils.lazyViewModel
import com.belrelia.sdk.ui.base.utils.observeLater
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrInvisible

/** Shows whom the e-tickets go to and which, then shares them and goes back to Your Tickets. */
internal class ReviewShareFragment : BaseFragment() {
    private val model: ReviewShareViewModel by lazyViewModel()

    init {
        configureFragment {
            layout = R.layout.axs_tickets_review_share_fragment
            title = R.string.axs_review_share_title
            homeIcon = R.drawable.axs_ic_toolbar_back
            // HostActivity.applyFragmentConfig applies these settings, hiding the bottom bar and
            // showing this icon as the toolbar's home indicator.
            botBarVisible = false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.axsReviewShareRecipient).text =
            getString(R.string.axs_review_share_recipient_format, model.firstName, model.lastName, model.email)
        view.findViewById<TextView>(R.id.axsReviewShareTickets).text = model.tickets.joinToString("\n") {
            // Each ticket gives one line; a missing section, row or seat becomes an empty string
            // in the format.
            getString(R.string.axs_review_share_ticket_format, it.section.orEmpty(), it.row.orEmpty(), it.seat.orEmpty())
        }
        val share = view.findViewById<Button>(R.id.axsReviewShareBtn)
        share.setOnClickListener { model.share() }
        model.sharing.observeLater(viewLifecycleOwner) { state ->
            share.makeVisibleOrInvisible(!state.isLoading)
            view.findViewById<View>(R.id.axsReviewShareProgress).makeVisibleOrInvisible(state.isLoading)
            // The result is ignored while loading, so navigation or the dialog happens only once a
            // load has finished. For example, isLoading true with data true from an earlier load
            // maps to null and does nothing.
            when (state.data.takeUnless { state.isLoading }) {
                true -> {
                    // Reloads the order history held by the activity-wide AppViewModel before
                    // leaving, so screens sharing that model get fresh orders.
                    requireActivity().getViewModel(AppViewModel::class).reloadOrderHistory()
                    // Passes the order details destination with inclusive = true.
                    getNavController().navigateUp(R.id.axs_order_details, inclusive = true)
                }
                false -> AlertDialog.Builder(context).setMessage(R.string.axs_review_share_error).setNeutralButton(R.string.axs_app_ok, null).show()
                null -> Unit
            }
        }
    }
}
