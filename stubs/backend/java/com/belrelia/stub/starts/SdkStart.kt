/*
 * The SDK's start (README): runs HostActivity under Robolectric against the stub backend, signed in as the
 * seeded user ann, and shows its first screen, Your Tickets.
 */
package com.belrelia.stub.starts

import android.content.Intent
import android.os.Looper
import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.ui.host.HostActivity
import com.belrelia.stub.StubBackend
import kotlinx.coroutines.runBlocking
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
            AXSSDK.init(RuntimeEnvironment.getApplication(), backend.url)
            runBlocking { AXSSDK.user.signIn("ann@example.com", "Secret123") }
            val intent = Intent(RuntimeEnvironment.getApplication(), HostActivity::class.java)
                .putExtra(HostActivity.EXTRA_BASE_URL, backend.url)
            val activity = Robolectric.buildActivity(HostActivity::class.java, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            Screens.show(activity, "sdk-your-tickets")
        }
    }
}
