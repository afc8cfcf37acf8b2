/*
 * Uploads a photo taken from a dispatched job's extras as a JSON POST, and retries a failed upload
 * as a new job. onStartJob hands the work to the shared executor. handleJob reads the extras,
 * calls postPhoto, and then ends the job or calls scheduleRetry. The "arg:try" extra carries the
 * attempt count from one job to the next, which caps the attempts at three.
 */
package com.selrodor.live.repository

import android.os.Bundle
import android.util.Log
import com.selrodor.live.utils.AppServices
import com.selrodor.live.utils.ImageEncoder
import com.selrodor.live.utils.content.HttpClientHolder
import com.selrodor.live.utils.content.RetryJobScheduler
import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.IOException
import java.util.UUID
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class CUEShareService : JobService() {
    private val gson = Gson()

    /**
     * AppServices.init runs here before any onStartJob on this instance, so AppServices.get()
     * there follows it.
     */
    override fun onCreate() {
        super.onCreate()
        AppServices.init()
    }
    override fun onStartJob(job: JobParameters): Boolean {
        // The upload runs on the shared executor, off the calling thread.
        AppServices.get().executor().execute { handleJob(job, this) }
        // Returning true tells the dispatcher the work is still pending: handleJob runs on the
        // executor and calls jobFinished itself.
        return true
    }
    /**
     * Returning false tells the dispatcher not to reschedule a stopped job. The task already on
     * the executor is not cancelled.
     */
    override fun onStopJob(job: JobParameters): Boolean {
        return false
    }

    /**
     * tryCount starts at 0. At tryCount 2, 2 + 1 >= 3, so the job ends with no new one, which
     * allows attempts 0, 1 and 2. Otherwise the extras are copied with "arg:try" raised by one and
     * scheduled again under the same tag.
     */
    private fun scheduleRetry(jobParameters: JobParameters, tryCount: Int) {
        if (tryCount + 1 >= 3) {
            jobFinished(jobParameters, false)
        } else {
            val bundle = Bundle(jobParameters.extras)
            bundle.putInt("arg:try", tryCount + 1)
            RetryJobScheduler.instance.schedule(
                this,
                jobParameters.tag,
                bundle,
                5
            )
            // The retry is a job of its own; this one is over.
            jobFinished(jobParameters, false)
        }
    }
    @Throws(IOException::class)
    private fun postPhoto(
        serviceId: String,
        url: String,
        mime: String,
        photoBase64: String
    ): Response? {
        // A null from the encoder makes handleJob end the job without a retry.
        val imageEncoded: String = ImageEncoder.encode(photoBase64) ?: return null
        // A dashless UUID has 32 hex characters, so this keeps the first 15. A new id is made on
        // every attempt.
        val deviceId = UUID.randomUUID().toString().replace("-", "").substring(0, 15)
        val photoBody = PhotoBody(serviceId, deviceId, imageEncoded, mime)
        val postJSON = Request.Builder().post(
            RequestBody.create(
                HttpClientHolder.instance.mediaType(),
                gson.toJson(photoBody)
            )
        ).url(url).build()
        // execute() blocks, which is why this runs on the executor thread. Network failures throw
        // IOException, and handleJob turns that into a retry.
        return HttpClientHolder.instance.client(120000L).newCall(postJSON)
            .execute()
    }

    private data class PhotoBody(
        @field:SerializedName("service-id") private val serviceId: String,
        @field:SerializedName("device-id") private val deviceId: String,
        @field:SerializedName("photo-bytes") private val photo: String,
        @field:SerializedName("photo-type") private val photoType: String
    )

    companion object {
        private val debug = false
        private fun handleJob(jobParameters: JobParameters, service: CUEShareService) {
            // A job without extras ends for good.
            val extras: Bundle = jobParameters.extras ?: return service.jobFinished(
                jobParameters,
                false
            )
            val tryCount = extras.getInt("arg:try", 0)
            val serviceId = extras.getString("arg:serviceId")
            val url = extras.getString("arg:url")
            val photo = extras.getString("arg:data")
            val mime = extras.getString("arg:mime")
            // If any argument is missing, no retry is scheduled, since another attempt would lack
            // it too.
            if (serviceId == null || url == null || photo == null || mime == null) {
                service.jobFinished(jobParameters, false)
                return
            }
            try {
                if (debug) {
                    Log.i("CUEShareService", "Attempt to send a photo #$tryCount")
                }
                val response: Response? = service.postPhoto(serviceId, url, mime, photo)
                if (response == null) {
                    service.jobFinished(jobParameters, false)
                    return
                }
                // Only the status line is read below, so the body and its connection go back now.
                response.close()
                // Only status 200 counts as success, so other 2xx codes also lead to a retry or a
                // skip.
                if (!response.isSuccessful || response.code != 200) {
                    if (tryCount + 1 >= 3) {
                        if (debug) {
                            Log.i("CUEShareService", "Sending photo failed. Skip: " + response.message)
                        }
                        service.jobFinished(jobParameters, false)
                    } else {
                        if (debug) {
                            Log.i(
                                "CUEShareService",
                                "Sending photo failed. Retry $tryCount: " + response.message
                            )
                        }
                        service.scheduleRetry(jobParameters, tryCount)
                    }
                    return
                }
                if (debug) {
                    Log.i("CUEShareService", "Photo has been successfully sent to video board")
                }
                service.jobFinished(jobParameters, false)
            } catch (e: Exception) {
                if (debug) {
                    Log.i("CUEShareService", "Sending photo failed. Retry $tryCount", e)
                }
                service.scheduleRetry(jobParameters, tryCount)
            }
        }
    }
}
