package com.selrodor.live

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.selrodor.live.viewmodel.CUEDataViewModel

/** The module's example: shows the instructions of the CUE data it fetches for the module's API key. */
class CUEExampleActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cue_activity_example)
        // Runs on every create, including after rotation, on the view model that outlived the old
        // activity.
        ViewModelProvider(this).get(CUEDataViewModel::class.java).fetch()
    }
}
