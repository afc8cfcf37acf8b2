/* The live module's start (README): runs CUEExampleActivity under Robolectric against the stub backend and shows its screen. */
package com.belrelia.stub.starts

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.belrelia.stub.StubBackend
import com.selrodor.live.CUEExampleActivity
import com.selrodor.live.R
import com.selrodor.live.repository.ApiKeys
import com.selrodor.live.repository.data.CUEDataNetwork
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The live module's example: the instructions of the demo API key's CUE data, from the stub backend. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiveStart {
    @Test
    fun start() {
        StubBackend().use { backend ->
            CUEDataNetwork.backendUrl = backend.url
            ApiKeys.setApiKey("cue-demo")
            val activity = Robolectric.buildActivity(CUEExampleActivity::class.java).setup().get()
            val list = activity.findViewById<RecyclerView>(R.id.cue_instructions_list)
            val end = System.currentTimeMillis() + 10000
            while (list.adapter == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            Screens.show(activity, "live")
        }
    }
}
