/*
 * Tests SupportFragmentUtils on the example activity. It covers finding a listener or a bundle
 * extra by walking from a fragment to its parents and then to the activity, replacing fragments,
 * and passing back presses down to the topmost child. It also covers hiding and showing the action
 * bar and listing denied permissions. Each test builds the activity with an event extra and adds a
 * parent fragment with a show argument, which gives three levels to search.
 */
package com.selrodor.live

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import com.selrodor.live.fragments.BackPressHandler
import com.selrodor.live.utils.SupportFragmentUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SupportFragmentUtilsTest {
    /**
     * A fragment whose answer to a back press the test switches through handles.
     */
    class Handler : Fragment(), BackPressHandler {
        var handles = false
        override fun onBackPressed() = handles
    }

    private val activity = Robolectric.buildActivity(CUEExampleActivity::class.java, Intent().putExtra("event", "e1")).setup().get()
    private val fragments = activity.supportFragmentManager
    /**
     * The parent gets a view from an existing layout and a show argument, which is the middle
     * level of the extra lookups.
     */
    private val parent = Fragment(R.layout.cue_li_instruction).apply { arguments = Bundle().apply { putString("show", "s1") } }

    private fun addParent() {
        // As the back stack count of 1 after the later replace shows, passing false adds no back
        // stack entry.
        SupportFragmentUtils.replaceFragment(fragments, android.R.id.content, parent, "parent", false)
        fragments.executePendingTransactions()
    }

    @Test
    fun listenersAndExtrasAreLookedUpInTheFragmentThenItsParentsThenTheActivity() {
        val child = Fragment().apply { arguments = Bundle().apply { putString("seat", "A1") } }
        addParent()
        parent.childFragmentManager.beginTransaction().add(child, "child").commitNow()
        // The child's parent fragment is a LifecycleOwner, so the lookup stops there. For the
        // parent itself, the activity is found.
        assertSame(parent, SupportFragmentUtils.getListener(child, LifecycleOwner::class.java))
        assertSame(activity, SupportFragmentUtils.getListener(parent, LifecycleOwner::class.java))
        // Nothing up the chain implements BackPressHandler, so the lookup ends in a
        // RuntimeException with this message.
        val error = assertThrows(RuntimeException::class.java) { SupportFragmentUtils.getListener(child, BackPressHandler::class.java) }
        assertEquals("Activity must implement the interface", error.message)

        // The first bundle holding the key is returned, searching the child's arguments, then the
        // parent's, then the activity intent's extras. An absent key gives null.
        assertSame(child.arguments, SupportFragmentUtils.findExtraInBundle(child, "seat"))
        assertSame(parent.arguments, SupportFragmentUtils.findExtraInBundle(child, "show"))
        assertEquals("e1", SupportFragmentUtils.findExtraInBundle(child, "event")!!.getString("event"))
        assertNull(SupportFragmentUtils.findExtraInBundle(child, "seats"))
    }

    @Test
    fun fragmentsAreReplacedAndTheBackPressGoesToTheTopmostChildThenTheChildBackStack() {
        addParent()
        val next = Fragment(R.layout.cue_li_instruction)
        SupportFragmentUtils.replaceFragment(fragments, android.R.id.content, next, "next", true)
        fragments.executePendingTransactions()
        assertEquals(listOf(next), fragments.fragments)
        assertEquals(1, fragments.backStackEntryCount)

        val handler = Handler()
        next.childFragmentManager.beginTransaction().add(handler, "handler").addToBackStack(null).commit()
        next.childFragmentManager.executePendingTransactions()
        // On the first back press the handler claims it, so the handler stays.
        handler.handles = true
        assertTrue(SupportFragmentUtils.handleBackPress(fragments))
        assertEquals(listOf<Fragment>(handler), next.childFragmentManager.fragments)
        // On the second back press the handler declines, so the child back stack is popped and the
        // handler is removed. The third press finds nothing to handle and gives false.
        handler.handles = false
        assertTrue(SupportFragmentUtils.handleBackPress(fragments))
        assertEquals(emptyList<Fragment>(), next.childFragmentManager.fragments)
        assertFalse(SupportFragmentUtils.handleBackPress(fragments))
    }

    @Test
    fun theActionBarIsHiddenAndShownAndDeniedPermissionsListed() {
        addParent()
        assertSame(activity.supportActionBar, SupportFragmentUtils.getActionBar(parent))
        SupportFragmentUtils.setActionBarVisible(parent, false)
        assertFalse(activity.supportActionBar!!.isShowing)
        SupportFragmentUtils.setActionBarVisible(parent, true)
        // The shown state is checked only after the main looper has been idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportActionBar!!.isShowing)

        shadowOf(activity.application).grantPermissions(CAMERA)
        // Only permissions not yet granted are returned, in the given order. When all are granted,
        // the result is null rather than an empty array.
        assertArrayEquals(arrayOf(RECORD_AUDIO), SupportFragmentUtils.checkPermissions(activity, arrayOf(CAMERA, RECORD_AUDIO)))
        assertNull(SupportFragmentUtils.checkPermissions(activity, arrayOf(CAMERA)))
    }
}
