/*
 * The SDK's start (README): runs HostActivity under Robolectric against the stub backend and shows its
 * first screen, sign-in.
 */
package com.belrelia.stub.starts

import android.content.Intent
import android.os.Looper
import com.belrelia.sdk.ui.host.HostActivity
import com.belrelia.stub.StubBackend
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SdkStart {
    @Test
    fun start() {
        StubBackend().use { backend ->
            val intent = Intent(RuntimeEnvironment.getApplication(), HostActivity::class.java)
                .putExtra(HostActivity.EXTRA_BASE_URL, backend.url)
            val activity = Robolectric.buildActivity(HostActivity::class.java, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            Screens.show(activity, "sdk-sign-in")
        }
    }
}
