/*
 * Tests prefetching and caching of CUE media against the backend, with Fresco started before each
 * test and shut down after it. A prefetch reports a resource by its URL, its type and whether it
 * is loaded. After cacheResources the demo's media read as loaded, the track's cached file matches
 * the backend's bytes, and an unknown extension is logged under CueErrors.
 */
package com.selrodor.live

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.MemoryChunkType
import com.selrodor.live.repository.CUEResourceRepository
import com.selrodor.live.repository.CUEResourceRepository.CUEResource
import com.selrodor.live.utils.content.CacheFiles
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ResourcesTest : LiveTest() {
    @Before
    fun startFresco() = Fresco.initialize(app, ImagePipelineConfig.newBuilder(app).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).experiment().setNativeCodeDisabled(true).build())

    @After
    fun stopFresco() = Fresco.shutDown()

    private fun prefetch(url: String) = await(CUEResourceRepository(app).prefetch(url))

    @Test
    fun theDemoServicesMediaIsCached() {
        val host = backend.url + "cue/media/"
        // Before caching, a prefetch reports the flash image as a drawable that is not yet loaded.
        assertEquals(CUEResource(host + "flash-1.png", "drawable", false), prefetch(host + "flash-1.png"))

        // client image, light show trigger, demo track, the demo light show's flash and the demo selfie cam's frame
        assertEquals(5, await(CUEResourceRepository(app).cacheResources(demoData())))

        assertTrue(prefetch(host + "flash-1.png")!!.isLoaded)
        assertTrue(prefetch(host + "frame.png")!!.isLoaded)
        // flash-2 is not among the five cached items, so it still reads as not loaded.
        assertEquals(CUEResource(host + "flash-2.png", "drawable", false), prefetch(host + "flash-2.png"))
        assertTrue(prefetch("cue_bundle/cue_instruction_2.png")!!.isLoaded)
        // The track's load may finish later than the images, so the prefetch is repeated while the
        // main looper runs.
        assertTrue(idleUntil { prefetch(host + "track.wav")!!.isLoaded })
        assertEquals(backend.live.media["track.wav"]!!.toList(), File(CacheFiles.cachePath(app, host + "track.wav")).readBytes().toList())
        assertEquals(CUEResource(host + "board.svg", "unknown", false), prefetch(host + "board.svg"))
        assertTrue(ShadowLog.getLogsForTag("CueErrors").any { it.msg == "Unknown resource type: ${host}board.svg" })
    }
}
