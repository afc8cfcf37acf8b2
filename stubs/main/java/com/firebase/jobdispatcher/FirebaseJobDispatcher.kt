/*
 * Stand-in for firebase-jobdispatcher's scheduler (the library is served by no registry): it keeps no
 * jobs across restarts; a scheduled job runs once its delay is over, in a new instance of its JobService
 * on the main thread, as the system would start it.
 */
package com.firebase.jobdispatcher

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper

class FirebaseJobDispatcher(context: Context) {
    private val context = context.applicationContext

    fun schedule(service: Class<out JobService>, tag: String, extras: Bundle?, delaySeconds: Int) {
        val job = Job(tag, extras)
        Handler(Looper.getMainLooper()).postDelayed({ service.newInstance().start(context, job) }, delaySeconds * 1000L)
    }

    private class Job(override val tag: String, override val extras: Bundle?) : JobParameters
}
