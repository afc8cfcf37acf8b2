/*
 * Tests reading CUE data: flash entries that Gson parses from the backend's demo data, and the
 * view model and repository that download the data, cache it and fall back to the cache. Each test
 * starts its own backend through LiveTest, and await runs the main looper until a LiveData emits
 * or its timeout passes.
 */
package com.selrodor.live

import android.graphics.Color
import com.google.gson.Gson
import com.selrodor.live.model.lightshow.Flash
import com.selrodor.live.repository.data.CUEDataRepository
import com.selrodor.live.viewmodel.CUEDataViewModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CueDataTest : LiveTest() {
    @Test
    fun flashesAreReadWithTheirColorsDurationProbabilitiesAndSections() {
        // Destructuring takes the first two light shows and the first two flashes, and it throws
        // if there are fewer.
        val (show, other) = demoData().services!!.lightShows!!
        val (first, second) = show.flashes
        val colors = first.colors!!
        assertArrayEquals(intArrayOf(Color.RED, Color.GREEN), colors)
        // A second read of colors returns the same array instance, so the parsed value is kept
        // rather than rebuilt.
        assertSame(colors, first.colors)
        assertEquals(1500L, first.duration)
        assertArrayEquals(floatArrayOf(0.5f, 0.3f, 0.2f), first.probabilities, 0f)
        assertEquals(setOf("A") to setOf("B", "C"), first.sections to second.sections)
        // A flash with no sections gives an empty set, not null.
        assertEquals(emptySet<String>(), other.flashes.single().sections)
        assertNull(second.colors)
    }

    @Test(expected = IllegalArgumentException::class)
    fun aMalformedFlashColorThrows() {
        // Parsing the entry or reading its colors must throw IllegalArgumentException for this
        // malformed color.
        Gson().fromJson("""{"colors": ["#12"]}""", Flash::class.java).colors
    }

    @Test
    fun cueDataIsDownloadedCachedAndShownFromTheCacheWhenTheDownloadFails() {
        val data = await(CUEDataViewModel(app).apply { fetch() }.getCueData())!!
        assertEquals(-3790808, data.clientThemeColor)
        assertEquals(backend.url + "cue/media/track.wav", data.demoTrackUrl)
        assertEquals(R.drawable.cue_instruction_1, data.instructions[0].image)

        // Clearing the backend's cue data makes the second download fail. The equal track URL
        // therefore shows that the new view model served the cached copy.
        backend.live.cueData.clear()
        assertEquals(data.demoTrackUrl, await(CUEDataViewModel(app).apply { fetch() }.getCueData())!!.demoTrackUrl)
    }

    @Test
    fun aFailedDownloadOrMalformedDataEmitsNothingAndCachesNothing() {
        backend.live.cueData["broken"] = """{"instructions": [1, 2"""
        val repository = CUEDataRepository(app)
        // Each await gives up after one second, and null means nothing was emitted. The final get
        // shows that neither failure left anything in the cache.
        assertNull(await(repository.fetch("unknown"), 1000))
        assertNull(await(repository.fetch("broken"), 1000))
        assertNull(await(repository.get(), 1000))
    }
}
