package com.selrodor.live.utils.content

import android.content.Context
import android.os.Bundle
import com.firebase.jobdispatcher.FirebaseJobDispatcher
import com.selrodor.live.repository.CUEShareService

/** Hands a photo share job to the job dispatcher, to run after a delay. */
class RetryJobScheduler private constructor() {
    fun schedule(context: Context, tag: String, extras: Bundle, delaySeconds: Int) {
        // Every job scheduled here runs CUEShareService; tag, extras and delay pass through
        // unchanged.
        FirebaseJobDispatcher(context).schedule(CUEShareService::class.java, tag, extras, delaySeconds)
    }

    companion object {
        @JvmStatic
        val instance = RetryJobScheduler()
    }
}
