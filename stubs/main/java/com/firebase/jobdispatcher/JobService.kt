/*
 * Stand-in for firebase-jobdispatcher's JobService (the library is served by no registry): a Service that
 * FirebaseJobDispatcher (stand-in) creates and starts when its job is due.
 */
package com.firebase.jobdispatcher

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

abstract class JobService : Service() {
    abstract fun onStartJob(job: JobParameters): Boolean

    abstract fun onStopJob(job: JobParameters): Boolean

    /** The job is over; with [needsReschedule] it is handed back to the dispatcher, due again in 30 s. */
    fun jobFinished(job: JobParameters, needsReschedule: Boolean) {
        // Fixed delay; the library applies the job's retry strategy.
        if (needsReschedule) FirebaseJobDispatcher(this).schedule(javaClass, job.tag, job.extras, 30)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    internal fun start(context: Context, job: JobParameters) {
        attachBaseContext(context)
        onCreate()
        onStartJob(job)
    }
}
