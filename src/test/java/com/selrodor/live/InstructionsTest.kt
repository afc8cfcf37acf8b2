/*
 * Checks the content built from CUE data: the example activity's list of localized instruction
 * texts and images, and ContentBuilder's fallbacks to the bundled FAQs and the bundled theme
 * colour. Placeholders in remote FAQ texts are replaced with the app's name.
 */
package com.selrodor.live

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.belrelia.stub.starts.Screens
import com.selrodor.live.model.CUEFaq
import com.selrodor.live.utils.content.ContentBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstructionsTest : LiveTest() {
    @Test
    fun theExampleListsTheLocalizedInstructionsOfTheCueData() {
        val activity = Robolectric.buildActivity(CUEExampleActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.cue_instructions_list)
        // The test waits for the adapter by running the main looper, up to idleUntil's ten-second
        // default.
        assertTrue(idleUntil { list.adapter != null })
        // A RecyclerView creates children only after a measure and layout pass. This 1080 by 1920
        // pass gives room for at least the three children that getChildAt(2) needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        assertEquals(
            listOf(
                "Turn it up for Selrodor Live", "Your phone listens for the show's cues.", "Keep Selrodor Live open",
                "Selrodor Live flashes with the band.", "Lights up!", "Join the crowd when the lights start."
            ),
            Screens.texts(list)
        )
        // The third child's image must come from cue_instruction_3, which Robolectric's shadow
        // records as createdFromResId.
        val image = list.getChildAt(2).findViewById<ImageView>(R.id.cue_li_instruction_image).drawable
        assertEquals(R.drawable.cue_instruction_3, shadowOf(image).createdFromResId)
    }

    @Test
    fun faqsAndTheThemeColorFallBackToTheBundledOnes() {
        val bundled = ContentBuilder.localizeFaqs(app, null)
        assertEquals("Why does Selrodor Live need the microphone?", bundled[0].title)
        assertEquals("Selrodor Live hears the show's cues; nothing is recorded.", bundled[0].body)
        // In a remote FAQ, {app_name} is replaced and a doubled %% becomes a single %, as in a
        // format string. A null body stays null.
        val remote = ContentBuilder.localizeFaqs(app, arrayOf(CUEFaq("Is {app_name} free? 100%%", null))).single()
        assertEquals("Is Selrodor Live free? 100%", remote.title)
        assertNull(remote.body)
        // [APP] is replaced as well, and a lone % passes through unchanged.
        assertEquals("Is Selrodor Live 100% free?", ContentBuilder.localizeFaqs(app, arrayOf(CUEFaq("Is [APP] 100% free?", null))).single().title)
        // Without data the theme colour is the bundled cue_primary_color. With the demo data it is
        // the same value that CueDataTest reads as clientThemeColor.
        assertEquals(app.getColor(R.color.cue_primary_color), ContentBuilder.getThemeColor(app, null))
        assertEquals(-3790808, ContentBuilder.getThemeColor(app, demoData()))
    }
}
