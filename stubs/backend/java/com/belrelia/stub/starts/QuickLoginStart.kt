/* The quick-login start (README): runs ModernAccountsLoginActivity under Robolectric for each backend and shows its screen. */
package com.belrelia.stub.starts

import android.content.Intent
import com.dranotix.presencesdk.login.ModernAccountsLoginActivity
import com.dranotix.presencesdk.login.TMLoginApi
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The dranotix quick-login screen, for the host and for the team backend (it reaches no server). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QuickLoginStart {
    @Test
    fun start() {
        TMLoginApi.BackendName.values().forEach { backend ->
            val intent = Intent(RuntimeEnvironment.getApplication(), ModernAccountsLoginActivity::class.java)
                .putExtra("backend", backend)
            val activity = Robolectric.buildActivity(ModernAccountsLoginActivity::class.java, intent).setup().get()
            Screens.show(activity, "quick-login-${backend.name.lowercase()}")
        }
    }
}
