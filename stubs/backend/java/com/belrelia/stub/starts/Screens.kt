/*
 * Part of the starts (README): runs an activity under Robolectric beside the stub backend, prints what
 * its screen shows and saves a screenshot to target/screenshots when the machine can render one.
 */
package com.belrelia.stub.starts

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File

object Screens {
    /** Prints the visible texts of the activity's window, top to bottom, and tries a screenshot named [name]. */
    fun show(activity: Activity, name: String) {
        val root = activity.window.decorView
        println("== $name: ${activity.javaClass.simpleName}")
        texts(root).forEach { println("  $it") }
        val file = File("target/screenshots/$name.png")
        try {
            val width = root.width.takeIf { it > 0 } ?: 1080
            val height = root.height.takeIf { it > 0 } ?: 1920
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, width, height)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            file.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: $file")
        } catch (e: Throwable) {
            println("no screenshot on this machine: $e")
        }
    }

    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
