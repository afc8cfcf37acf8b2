package com.selrodor.live

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.belrelia.stub.StubBackend
import com.selrodor.live.model.CUEData
import com.selrodor.live.repository.ApiKeys
import com.selrodor.live.repository.data.CUEDataNetwork
import com.selrodor.live.repository.data.CUEDataRepository
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The live module's tests run against the stub backend's CUE endpoints, with the demo API key. */
abstract class LiveTest {
    lateinit var backend: StubBackend
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startBackend() {
        backend = StubBackend()
        // The backend URL and API key are set before any test builds a repository or view model.
        CUEDataNetwork.backendUrl = backend.url
        ApiKeys.setApiKey("cue-demo")
    }

    @After
    fun stopBackend() = backend.close()

    fun demoData(): CUEData = await(CUEDataRepository(app).fetch())!!

    /** Runs the main looper until [done] or [timeoutMs] passes; whether it is done. */
    fun idleUntil(timeoutMs: Long = 10000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        // The sleep gives work on other threads time to finish between idles of the main looper.
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Checked once more, so work finished in the last pass counts even after the timeout.
        return done()
    }

    /** The first value [liveData] emits within [timeoutMs], or null. */
    fun <T> await(liveData: LiveData<T>, timeoutMs: Long = 10000): T? {
        var value: T? = null
        val observer = Observer<T> { value = it }
        liveData.observeForever(observer)
        // A null emission cannot be told from none at all; both give null.
        idleUntil(timeoutMs) { value != null }
        // Removed so later emissions neither change the result nor keep the LiveData active.
        liveData.removeObserver(observer)
        return value
    }
}
