/*
 * Tests sharing a photo through CUEShareService. share schedules a retry job that uploads a Base64
 * photo to the backend, and pass moves the clock forward and then waits for the upload executor.
 * The checks count every upload attempt the backend saw and what it stored, for a good key, a
 * failing key and bad data.
 */
package com.selrodor.live

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import com.belrelia.stub.LiveStore
import com.selrodor.live.repository.CUEShareService
import com.selrodor.live.utils.AppServices
import com.selrodor.live.utils.content.RetryJobScheduler
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareServiceTest : LiveTest() {
    private val photo = LiveStore.png(0x1565C0)

    /**
     * The job posts to the photos path of the given API key, and the key "nobody" serves as the
     * failing upload below.
     */
    private fun share(apiKey: String, data: String?) {
        val extras = Bundle().apply {
            putString("arg:serviceId", "sc-1")
            putString("arg:url", backend.url + "cue/$apiKey/photos")
            putString("arg:data", data)
            putString("arg:mime", "image/png")
        }
        RetryJobScheduler.instance.schedule(app, "share", extras, 0)
    }

    /** Lets [seconds] pass: the jobs due by then run, and their uploads end. */
    private fun pass(seconds: Long): Int? {
        // idleFor moves the main looper's clock forward and runs the jobs that fall due. The latch
        // then waits until the executor reaches a task queued after their uploads.
        shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS)
        val done = CountDownLatch(1)
        AppServices.get().executor().execute { done.countDown() }
        done.await()
        // This is the total of attempts the backend saw, across all keys.
        return backend.live.uploads.values.sum()
    }

    @Test
    fun aSharedPhotoIsUploadedOnce() {
        // The manifest declares the service, as a real dispatcher finds it.
        val declared = app.packageManager.resolveService(Intent("com.firebase.jobdispatcher.ACTION_EXECUTE").setPackage(app.packageName), 0)
        assertEquals(CUEShareService::class.java.name, declared?.serviceInfo?.name)
        share("cue-demo", Base64.encodeToString(photo, Base64.DEFAULT))
        assertEquals(1, pass(0))
        val stored = backend.live.photos["cue-demo"]!!.single()
        assertEquals("sc-1" to "image/png", stored.serviceId to stored.type)
        assertEquals(15, stored.deviceId.length)
        assertArrayEquals(photo, stored.bytes)
        // A minute later the count is still 1, so a successful upload is not tried again.
        assertEquals(1, pass(60))
    }

    @Test
    fun aFailedUploadIsTriedThreeTimesFiveSecondsApart() {
        share("nobody", Base64.encodeToString(photo, Base64.DEFAULT))
        // The counts are read at 0, 4, 5, 10 and 70 seconds and give 1, 1, 2, 3, 3. That is one
        // try at once, a second at five seconds and a third at ten, then no more, and nothing is
        // stored.
        assertEquals(listOf(1, 1, 2, 3, 3), listOf(pass(0), pass(4), pass(1), pass(5), pass(60)))
        assertNull(backend.live.photos["nobody"])
    }

    @Test
    fun aJobMissingItsPhotoOrWithOneThatIsNotBase64IsDropped() {
        share("cue-demo", null)
        share("cue-demo", "not base64!")
        // Neither bad job reaches the backend, even a minute later.
        assertEquals(0, pass(60))
    }
}
