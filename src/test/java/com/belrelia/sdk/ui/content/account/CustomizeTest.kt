/*
 * Checks the Customize screen, where a theme is picked over the user's mobile ID. The screen hides
 * the host's bars, shows a tip popup, switches themes, stores the choice in the UI preferences and
 * applies it to the activity theme. content() reads from the last child of the root, because a
 * switch leaves more than one child until the old one is removed. A second opening with an invalid
 * token checks the failure banner and that the tip does not come back.
 */
package com.belrelia.sdk.ui.content.account

import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.TestHost
import com.belrelia.sdk.ui.base.data.Services
import com.belrelia.sdk.ui.content.tickets.texts
import com.belrelia.sdk.ui.data.getUiPreferences
import com.belrelia.sdk.ui.data.repositories.SpecialTheme
import com.belrelia.sdk.ui.template.mobileid.AXSMobileIdView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CustomizeTest {
    /**
     * Each test starts on My Account signed in as Ann.
     */
    private val host = TestHost().myAccountAs("ann@example.com")

    @After
    fun tearDown() = host.close()

    /** The content in the theme shown last. */
    private fun <T : View> content(id: Int): T = host.view<ViewGroup>(R.id.axsCustomizeRoot).let { it.getChildAt(it.childCount - 1) }.findViewById(id)

    /**
     * Assertions wait until the mobile ID holds one item, which shows that Customize has loaded
     * Ann's data.
     */
    private fun openCustomize() {
        host.open(R.id.axsMyAccountCustomize, R.id.axs_customize)
        host.waitFor { content<AXSMobileIdView>(R.id.axsCustomizeUserMobileId).itemsCount == 1 }
    }

    /**
     * As a getter it returns the latest popup window on each read. Comparing two reads by identity
     * shows whether a new popup appeared.
     */
    private val tip get() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow

    @Test
    fun choosesAThemeOverTheMobileIdAndShowsTheTipOnce() {
        openCustomize()
        // Customize runs full screen, with neither the host toolbar nor the bottom bar shown.
        assertFalse(host.shown(R.id.axsHostToolbar) || host.shown(R.id.axsHostBottomBar))
        assertEquals("Tap here to change the colour of your mobile ID", host.texts(tip.contentView))
        assertTrue(tip.isShowing)
        // The button is labelled with the theme in use: Orchid before the switch and Peach after
        // it, which matches the stored preference.
        assertEquals("Orchid", content<Button>(R.id.axsCustomizeSwitchThemeBtn).text)
        assertTrue("Ann Lee" in host.texts(content(R.id.axsCustomizeInfo)) && "Ann Lee" in host.texts(content(R.id.axsCustomizeUserMobileId)))
        // The pager indicator stays hidden.
        assertFalse(content<View>(R.id.axsCustomizePagerIndicator).isShown)

        // The switch builds the next theme's content as a new last child, so the test waits again
        // on that child's mobile ID. The tip has been dismissed by then.
        content<View>(R.id.axsCustomizeSwitchThemeBtn).performClick()
        host.waitFor { content<AXSMobileIdView>(R.id.axsCustomizeUserMobileId).itemsCount == 1 }
        assertFalse(tip.isShowing)
        // 1200 ms later the old theme's view is gone and only one child remains.
        host.later(1200)
        assertEquals(1, host.view<ViewGroup>(R.id.axsCustomizeRoot).childCount)
        assertEquals("Peach", content<Button>(R.id.axsCustomizeSwitchThemeBtn).text)
        assertEquals(SpecialTheme.Peach, Services.getUiPreferences().specialTheme)
        // The colour attribute is resolved from the activity's own theme, so this checks that the
        // choice reached the theme and not only the preference.
        val color = TypedValue().also { host.activity.theme.resolveAttribute(R.attr.axsSpecialColor, it, true) }.data
        assertEquals(0xFFB8542E.toInt(), color)

        content<View>(R.id.axsCustomizeCloseBtn).performClick()
        host.waitFor { host.destination == R.id.axs_my_account }
        // An invalid access token makes the mobile ID update fail on the next opening.
        AXSSDK.user.accessToken = "expired"
        // The popup is kept here so the identity check after reopening proves no second tip was
        // shown.
        val shownTip = tip
        host.open(R.id.axsMyAccountCustomize, R.id.axs_customize)
        host.waitFor { content<View>(R.id.axsCustomizeBanner).isShown }
        assertEquals("Your mobile ID could not be updated.", host.texts(content(R.id.axsCustomizeBanner)))
        // Peach survives the reopening even though the update failed.
        assertEquals("Peach", content<Button>(R.id.axsCustomizeSwitchThemeBtn).text)
        assertTrue(tip === shownTip)
    }
}
