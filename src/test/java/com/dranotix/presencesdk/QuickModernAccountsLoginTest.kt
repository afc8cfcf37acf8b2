/*
 * Exercises the quick sign-in screen of the login activity under Robolectric. Each test builds the
 * activity through show, with or without a backend extra, then reads its texts, colours and
 * visibility or the intents it starts. Without an extra the screen behaves as the host backend, as
 * the started intent in the auto quick login test shows. Settings on the shared ConfigManager
 * instance are made before show, so the activity already has them when it is created.
 */
package com.dranotix.presencesdk

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import com.dranotix.presencesdk.login.ConfigManager
import com.dranotix.presencesdk.login.ModernAccountsLoginActivity
import com.dranotix.presencesdk.login.TMLoginApi.BackendName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QuickModernAccountsLoginTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The backend is put under the "backend" extra only when one is given. setup then takes the
     * activity through create, start and resume.
     */
    private fun show(backend: BackendName? = null): ModernAccountsLoginActivity {
        val intent = Intent(app, ModernAccountsLoginActivity::class.java)
        backend?.let { intent.putExtra("backend", it) }
        return Robolectric.buildActivity(ModernAccountsLoginActivity::class.java, intent).setup().get()
    }

    private fun ModernAccountsLoginActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun theHostScreenShowsTheHostTextsWithTheTeamNameInTheHostColours() {
        // The team name set here appears in every host text below and in the button label.
        ConfigManager.getInstance(app).teamDisplayName = "Bay Kites"
        val activity = show()
        assertEquals("Quick sign-in", activity.text(R.id.presence_sdk_tv_title_ql))
        assertEquals("Use your Bay Kites account to see your tickets.", activity.text(R.id.presence_sdk_tv_subtitle_ql))
        assertEquals("New to Bay Kites accounts?", activity.text(R.id.presence_sdk_info_title_ql))
        assertEquals("Tickets bought from Bay Kites show up here. How it works", activity.text(R.id.presence_sdk_info_body_ql))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.presence_sdk_custom_msg_ql).visibility)
        assertEquals("v1.0.0", activity.text(R.id.presence_sdk_version_ql))
        assertEquals("Sign in with Bay Kites", activity.text(R.id.presence_sdk_btn_sign_in_ql))
        val branding = app.getColor(R.color.presence_sdk_branding_color)
        // On the host screen the parent's background is a plain ColorDrawable of the branding
        // colour, and the title text is white.
        assertEquals(branding, (activity.findViewById<View>(R.id.presence_sdk_parent_ql).background as ColorDrawable).color)
        assertEquals(Color.WHITE, activity.findViewById<TextView>(R.id.presence_sdk_tv_title_ql).currentTextColor)
        // The sign-in button's background is tinted with the ticket colour in SRC_IN mode. current
        // picks the drawable in use when the background is a state list.
        val ticketTint = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(app.getColor(R.color.presence_sdk_ticket_color), BlendModeCompat.SRC_IN)
        assertEquals(ticketTint, activity.findViewById<Button>(R.id.presence_sdk_btn_sign_in_ql).background.current.colorFilter)
    }

    @Test
    fun theTeamScreenShowsTheTeamTextsAndHidesTheBoxOfItsBlankBody() {
        val activity = show(BackendName.TEAM)
        assertEquals("Your Harbor Owls tickets", activity.text(R.id.presence_sdk_tv_title_ql))
        assertEquals("Sign in to Harbor Owls to see them.", activity.text(R.id.presence_sdk_tv_subtitle_ql))
        // The team texts leave the custom message box GONE, while the host screen in the first
        // test keeps it VISIBLE.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.presence_sdk_custom_msg_ql).visibility)
    }

    @Test
    fun signingInStartsTheModernAccountsLoginForTheScreensBackend() {
        val activity = show(BackendName.TEAM)
        // Clicking sign-in relaunches the same activity class with start_modern_accounts set and
        // passes on the screen's backend.
        activity.findViewById<Button>(R.id.presence_sdk_btn_sign_in_ql).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ModernAccountsLoginActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("start_modern_accounts", false))
        assertEquals(BackendName.TEAM, started.getSerializableExtra("backend"))

        val login = Robolectric.buildActivity(ModernAccountsLoginActivity::class.java, started).setup().get()
        assertTrue(login.supportFragmentManager.fragments.isEmpty())
    }

    @Test
    fun autoQuickLoginStartsTheLoginOnlyWhenOn() {
        // With the setting off, showing the screen starts nothing. Once the shared setting is on,
        // the next screen starts the login at once with the host backend, the one used when no
        // extra is given.
        assertNull(shadowOf(show()).nextStartedActivity)
        ConfigManager.getInstance(app).autoQuickLogin = true
        val started = shadowOf(show()).nextStartedActivity
        assertTrue(started.getBooleanExtra("start_modern_accounts", false))
        assertEquals(BackendName.HOST, started.getSerializableExtra("backend"))
    }

    @Test
    fun aLinkTappedInTheBodyOpensIt() {
        val activity = show()
        val body = activity.findViewById<TextView>(R.id.presence_sdk_info_body_ql)
        // The body's text is a Spanned holding exactly one ClickableSpan, because single fails the
        // test if there are none or several. Calling onClick directly plays the part of the tap.
        val link = (body.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single() }
        link.onClick(body)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.com/quick-sign-in", opened.action to opened.dataString)
    }
}
