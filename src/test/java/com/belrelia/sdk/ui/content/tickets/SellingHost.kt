package com.belrelia.sdk.ui.content.tickets

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.TestHost
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Chooses [text] in the spinner [id]: a tap on it, then on the row of its list. */
fun TestHost.pick(id: Int, text: String) {
    tap(id)
    // The latest popup window is taken as the spinner's list. idle() afterwards lets its rows lay
    // out before they are searched.
    val list = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as RecyclerView
    idle()
    (0 until list.childCount).map(list::getChildAt).first { texts(it) == text }.performClick()
    idle()
}

/** Ticks the box of the ticket whose row in the list [list] shows [text]. */
fun TestHost.tick(list: Int, text: String) {
    row(list, text).findViewById<View>(R.id.axsListItemSelectableTicketChecked).performClick()
    idle()
}

/** Waits for the latest dialog and answers it with [button]; gives its message. */
fun TestHost.answer(button: Int): String {
    waitFor { org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
    // The message is read before the tap, while the dialog is still up.
    return shadowOf(dialog).message.toString().also { tapDialog(button) }
}

/** Whether a dialog is still up: an answered one is gone, and a retry does not show the last outcome again. */
val TestHost.dialogLeft get() = org.robolectric.shadows.ShadowDialog.getShownDialogs().any { it.isShowing }

/** The views of type [T] under [root]. */
inline fun <reified T : View> TestHost.all(root: View): List<T> = views(root).filterIsInstance<T>()

/**
 * Depth first, each parent before its children. A plain view gives a list of itself.
 */
fun views(root: View): List<View> = listOf(root) + ((root as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } }.orEmpty())
