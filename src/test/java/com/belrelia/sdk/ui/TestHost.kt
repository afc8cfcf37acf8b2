package com.belrelia.sdk.ui

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import com.belrelia.sdk.ui.host.HostActivity
import com.belrelia.stub.StubBackend
import com.belrelia.stub.starts.Screens
import com.squareup.picasso.PicassoProvider
import com.google.android.material.textfield.TextInputLayout
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.Closeable
import java.time.Duration

/**
 * The SDK's start against a stub backend, used as a user would: type, tap, and wait for what shows.
 */
class TestHost(val backend: StubBackend = StubBackend()) : Closeable {
    lateinit var controller: ActivityController<HostActivity>
    val activity: HostActivity get() = controller.get()

    /** Starts (again) the host activity, after the content providers its manifest declares, as a device starts them. */
    fun start(): TestHost = apply {
        // Picasso takes its context from PicassoProvider, so the provider must exist before the
        // activity loads any image.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // The activity reads the stub backend's URL from this extra.
        val intent = Intent(RuntimeEnvironment.getApplication(), HostActivity::class.java).putExtra(HostActivity.EXTRA_BASE_URL, backend.url)
        // setup() drives the activity through create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(HostActivity::class.java, intent).setup()
        // Runs work posted to the main looper before start returns.
        idle()
    }

    val navController get() = (activity.supportFragmentManager.findFragmentById(R.id.axsHostNavHost) as NavHostFragment).navController
    val destination: Int? get() = navController.currentDestination?.id
    /**
     * The fragment the nav host currently shows.
     */
    val screen get() = (activity.supportFragmentManager.findFragmentById(R.id.axsHostNavHost) as NavHostFragment).childFragmentManager.primaryNavigationFragment

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets [ms] milliseconds pass on the main thread. */
    fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main thread until [done] holds; the backend answers on other threads. */
    fun waitFor(done: () -> Boolean) {
        // Up to 1000 rounds of idling plus a 10 ms sleep: at least 10 seconds before it fails.
        repeat(1000) {
            idle()
            if (done()) return
            // Sleeping gives backend threads time to answer; idle only runs what the main looper
            // already holds.
            Thread.sleep(10)
        }
        // The message lists the screen's visible texts, to show where it stalled.
        throw AssertionError("Timed out on ${Screens.texts(activity.window.decorView)}")
    }

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    fun shown(id: Int) = view<View>(id).isShown

    /** The visible texts under the view [id], joined. */
    fun text(id: Int) = Screens.texts(view(id)).joinToString(" ")

    fun type(id: Int, text: String) {
        // Throws NullPointerException if the layout has no editText.
        view<TextInputLayout>(id).editText!!.setText(text)
        idle()
    }

    fun tap(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    fun editText(id: Int) = view<TextInputLayout>(id).editText!!.text.toString()

    /** Taps the [index]th link of the texts under the view [id]. */
    fun tapLink(id: Int, index: Int = 0) {
        val (link, view) = textViews(view(id)).flatMap { view ->
            (view.text as? Spanned)?.let { it.getSpans(0, it.length, ClickableSpan::class.java).map { link -> link to view } }.orEmpty()
        }[index]
        // Calls the span's onClick directly rather than simulating a touch.
        link.onClick(view)
        idle()
    }

    private fun textViews(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    val dialog: AlertDialog get() = ShadowAlertDialog.getLatestAlertDialog()

    fun tapDialog(button: Int) {
        // button is a DialogInterface constant such as BUTTON_POSITIVE.
        dialog.getButton(button).performClick()
        idle()
    }

    override fun close() = backend.close()
}
