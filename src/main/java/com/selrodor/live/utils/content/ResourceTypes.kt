/*
 * Classifies resource URLs as image or audio by their trailing extension. URLs that point into the
 * app's bundle are resolved to Android resources; other URLs are fetched and cached through Fresco
 * or the media downloader. A URL counts as bundled when it contains the cue_bundle_filename
 * string, and getDrawable2, prefetch, isCached and getResourceId all branch on that test first.
 * prefetch sends images to a blocking disk-cache fill and audio to a background download.
 * getDrawable2 hands a Drawable to its callback either at once from resources or later from
 * Fresco's decoded-image fetch.
 */
package com.selrodor.live.utils.content

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import androidx.annotation.DrawableRes
import androidx.annotation.RawRes
import androidx.annotation.Size
import androidx.annotation.WorkerThread
import com.selrodor.live.R
import com.selrodor.live.errors.CueErrors
import com.selrodor.live.utils.MediaDownloader
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.datasource.DataSubscriber
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder
import java.util.Locale
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

object ResourceTypes {

    /**
     * Compile-time switch for every log call in this object and its listeners; while false nothing
     * is logged.
     */
    private val DEBUG = false

    @JvmStatic
    fun isDebug(): Boolean {
        return DEBUG
    }

    /**
     * Null is not an image; otherwise only the URL's last four characters are checked, so anything
     * after the extension, such as a query string, makes it fail.
     */
    private fun isImageFile(filename: String?): Boolean {
        return if (filename == null) {
            false
        } else endsWithAny(filename, "gif", "png", "jpg", "jpeg")
    }

    private fun isAudioFile(filename: String?): Boolean {
        return if (filename == null) {
            false
        } else endsWithAny(filename, "wav", "mp3")
    }

    /**
     * Blocks the calling thread until the image is cached, fails or is cancelled. Returns true in
     * every one of those cases, and false when the wait is interrupted, with the thread's interrupt
     * flag set again.
     */
    private fun cacheImage(url: String): Boolean {
        val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
            .setResizeOptions(ResizeOptions(1920, 1920))
            .build()

        val latch = CountDownLatch(1)
        val imagePipeline = Fresco.getImagePipeline()
        // A synchronous disk lookup, which is why callers such as prefetch are worker-thread only;
        // a hit returns without starting any fetch.
        if (imagePipeline.isInDiskCacheSync(imageRequest)) {
            if (DEBUG) {
                Log.i("CUEResourcesUtils", "Image cache already exists: $url")
            }
            return true
        } else {
            val dataSource = imagePipeline.prefetchToDiskCache(imageRequest, null)
            // CacheListener counts the latch down on success, failure or cancellation, and
            // CallerThreadExecutor runs it on whichever thread delivers that event, so the await
            // below returns after the first of them.
            dataSource.subscribe(CacheListener(url, latch), CallerThreadExecutor.getInstance())
            try {
                latch.await()
            } catch (e: InterruptedException) {
                // Interrupted; stop waiting.
                Thread.currentThread().interrupt()
                return false
            }
            return true
        }
    }

    private fun getBundleFilename(context: Context): String {
        return context.getString(R.string.cue_bundle_filename)
    }


    @JvmStatic
    fun getDrawable2(context: Context, url: String, callback: (Drawable?) -> Unit) {
        // Bundled URLs are answered synchronously on the calling thread; anything else is answered
        // later by ImageFetchCallback.
        val isInBundle = isInBundle(context, url)

        if (isInBundle) {
            callback.invoke(context.resources.getDrawable(getResourceId(context, url)))
        } else {
            loadDrawable(context, url, callback)
        }

    }


    private fun loadDrawable(context: Context, url: String, callback: (Drawable?) -> Unit) {
        val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
            .setResizeOptions(ResizeOptions(1920, 1920))
            .build()

        val imagePipeline = Fresco.getImagePipeline()
        val dataSource = imagePipeline.fetchDecodedImage(imageRequest, null)
        // Unlike cacheImage this fetches a decoded bitmap rather than only filling the disk cache,
        // and the callback runs on whatever thread delivers the result, not necessarily the main
        // thread.
        dataSource.subscribe(ImageFetchCallback(dataSource, callback, context), CallerThreadExecutor.getInstance())
    }


    @WorkerThread
    @JvmStatic
    fun prefetch(context: Context, url: String): Boolean {
        // Returns false for empty URLs, bundled URLs and unknown types (the last after reporting);
        // true means the image wait ended or the audio download was started, not that the resource
        // is stored.
        if (url.isEmpty())
            return false

        //No prefetching for local resources
        if (isInBundle(context, url))
            return false

        if (DEBUG) {
            Log.d("CUEResourcesUtils", "Pre-fetch.. $url")
        }

        // Audio is checked first; for example 'song.mp3' goes to prefetchMedia, and 'pic.JPG'
        // matches jpg after lowercasing.
        return if (isAudioFile(url)) {
            prefetchMedia(context, url)
        } else if (isImageFile(url)) {
            cacheImage(url)
        } else {
            val err = "Unknown resource type: $url"
            if (DEBUG) {
                Log.w("CUEResourcesUtils", err)
            }
            CueErrors.report(context, err)
            false
        }
    }

    @JvmStatic
    fun isInBundle(context: Context, url: String?): Boolean {
        // A plain substring test, so the bundle name may appear anywhere in the URL; null is never
        // bundled.
        return url?.contains(getBundleFilename(context)) ?: false
    }

    /**
     * Whether prefetch has made the resource available offline: bundled resources always are, audio
     * once its cache file exists, images once they are in Fresco's disk cache.
     */
    @JvmStatic
    fun isCached(context: Context, url: String): Boolean = when {
        isInBundle(context, url) -> true
        // Audio is looked up at the path CacheFiles gives for the URL, the same path prefetchMedia
        // downloads to; any non-audio URL, unknown types included, falls through to the Fresco
        // disk-cache check.
        isAudioFile(url) -> File(CacheFiles.cachePath(context, url)).exists()
        else -> Fresco.getImagePipeline().isInDiskCacheSync(Uri.parse(url))
    }

    private fun endsWithAny(@Size(min = 4) text: String, vararg extensions: String): Boolean {
        // Lowercases the last four characters and tests each extension as a suffix of them, so
        // three-letter extensions match with the dot in front: 'a.Mp3' gives '.mp3', which ends
        // with 'mp3'. Text of three or fewer characters never matches.
        if (text.length > 3) {
            val ext = text.substring(text.length - 4).toLowerCase(Locale.ROOT)
            for (extension in extensions) {
                if (ext.endsWith(extension)) {
                    return true
                }
            }
        }
        return false
    }

    @JvmStatic
    fun getResourceType(url: String): String {
        // Same image-before-audio order as prefetch; unlike getResourceId, an unknown type returns
        // 'unknown' without reporting an error.
        return when {
            isImageFile(url) -> {
                "drawable"
            }
            isAudioFile(url) -> {
                "raw"
            }
            else -> {
                "unknown"
            }
        }
    }

    @DrawableRes
    @RawRes
    @JvmStatic
    fun getResourceId(context: Context, url: String): Int {
        // Returns 0, Android's no-resource value, for empty or non-bundled URLs, a bundle name
        // with nothing after it and unknown types; getIdentifier also returns 0 when no matching
        // resource exists.
        if (TextUtils.isEmpty(url)) {
            return 0
        }

        val bundleFilename = getBundleFilename(context)


        if (url.contains(bundleFilename)) {
            // It's in our internal bundle. Get from resources.
            val filename = url.substring(url.indexOf(bundleFilename) + bundleFilename.length)
            if (filename.isEmpty()) {
                return 0
            }
            val resourceType = when {
                // The type is decided from the whole URL, not from the extracted filename.
                isImageFile(url) -> {
                    "drawable"
                }
                isAudioFile(url) -> {
                    "raw"
                }
                else -> {
                    CueErrors.report(context, "Unknown resource type: $url")
                    return 0
                }
            }
            // Cuts at the first dot, lowercases and drops hyphens to form the resource name: a
            // remainder of 'Step-One.png' becomes 'stepone', looked up as a drawable.
            val resourcePath = filename.substring(0, filename.indexOf('.')).toLowerCase(Locale.ROOT)
                .replace("-", "")

            return context.resources.getIdentifier(resourcePath, resourceType, context.packageName)
        }
        return 0
    }

    private fun prefetchMedia(context: Context, url: String) : Boolean {
        // The download runs in a new IO coroutine and this returns true at once, before the file
        // exists; isCached sees completion through the file.
        CoroutineScope(Dispatchers.IO).launch {
            val targetFile = File(CacheFiles.cachePath(context, url))
            MediaDownloader.download(url, targetFile)
        }

        return true
    }

    /**
     * Releases the single-count latch that cacheImage waits on at the first terminal event;
     * progress updates are ignored.
     */
    class CacheListener internal constructor(private val url: String, private val latch: CountDownLatch) :
        DataSubscriber<Void> {

        override fun onCancellation(dataSource: DataSource<Void>) {
            if (isDebug()) {
                Log.w("CUEResourcesUtils", "Image cache canceled: $url")
            }
            latch.countDown()
        }

        override fun onFailure(dataSource: DataSource<Void>) {
            if (isDebug()) {
                Log.w("CUEResourcesUtils", "Image cache failed: $url")
            }
            latch.countDown()
        }

        override fun onNewResult(dataSource: DataSource<Void>) {
            if (isDebug()) {
                Log.i("CUEResourcesUtils", "Image cache success: $url")
            }
            // Closes the prefetch data source before releasing the waiting thread.
            dataSource.close()
            latch.countDown()
        }

        override fun onProgressUpdate(dataSource: DataSource<Void>) {}
    }

    /**
     * Wraps a decoded Fresco bitmap in a BitmapDrawable for loadDrawable's caller; failure reports
     * null, while a finished result with a null bitmap never invokes the callback.
     */
    class ImageFetchCallback(
        val dataSource: DataSource<CloseableReference<CloseableImage>>,
        private val callback: (Drawable?) -> Unit,
        val context: Context
    ) : BaseBitmapDataSubscriber() {
        override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
            callback.invoke(null)
            dataSource.close()
        }

        public override fun onNewResultImpl(bitmap: Bitmap?) {
            // isFinished skips intermediate results such as progressive previews, so only the
            // final result reaches the callback.
            if (dataSource.isFinished && bitmap != null) {
                callback(BitmapDrawable(context.resources, bitmap))
                dataSource.close()
            }
        }
    }
}
