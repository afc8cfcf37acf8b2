package com.belrelia.sdk.ui.content.tickets

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.TestHost
import com.belrelia.sdk.ui.base.data.models.AppViewModel
import com.belrelia.sdk.ui.base.utils.getViewModel
import com.belrelia.stub.starts.Screens

/** Starts the host and signs in as [email] on the sign-in screen it opens; back on Your Tickets with the orders read. */
fun TestHost.signedInAs(email: String): TestHost = apply {
    // Starts the host itself.
    start()
    type(R.id.axsSignInEmail, email)
    type(R.id.axsSignInPassword, "Secret123")
    tap(R.id.axsSignInBtn)
    // Also waits for the order history, so callers can read rows at once.
    waitFor { destination == R.id.axs_your_tickets && ordersRead }
}

/** Whether the signed-in user's orders have been read. */
val TestHost.ordersRead get() = activity.getViewModel(AppViewModel::class).orderHistory != null

/** The row of the list [list] whose texts contain [text], scrolled into view. */
fun TestHost.row(list: Int, text: String): View {
    val rows = view<RecyclerView>(list)
    // Rows are bound only once laid out, so each position is scrolled to first. Matching is by
    // substring of the joined texts. It throws when no row matches.
    return (0 until rows.adapter!!.itemCount).firstNotNullOf { position ->
        rows.scrollToPosition(position)
        idle()
        rows.findViewHolderForAdapterPosition(position)?.itemView?.takeIf { text in texts(it) }
    }
}

fun TestHost.tapRow(list: Int, text: String) {
    row(list, text).performClick()
    idle()
}

/** Opens the order of [event] from Your Tickets and waits for its screen. */
fun TestHost.openOrder(event: String, screen: Int) {
    tapRow(R.id.axsYourTicketsEvents, event)
    waitFor { destination == screen }
    later(300)
}

/**
 * Texts are joined with single spaces, so expectations read like "3 tickets Ann Lee".
 */
fun TestHost.texts(view: View = activity.window.decorView) = Screens.texts(view).joinToString(" ")

/** Taps the shown view under [root] whose text is [text]. */
fun TestHost.tapText(text: String, root: View = activity.window.decorView) {
    // Hidden views and everything under them are skipped. The first exact match, depth first, is
    // tapped. `!!` fails when none matches.
    fun find(view: View): View? = when {
        !view.isShown -> null
        view is android.widget.TextView && view.text.toString() == text -> view
        view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
    find(root)!!.performClick()
    idle()
}

/** The health rules prompt (an appcompat dialog), while it shows. */
val TestHost.covidPrompt: androidx.appcompat.app.AlertDialog?
    get() = (org.robolectric.shadows.ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.takeIf { it.isShowing }

fun TestHost.agreeToTheHealthRules() {
    // The neutral button is the one that agrees.
    covidPrompt!!.getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick()
    idle()
}
