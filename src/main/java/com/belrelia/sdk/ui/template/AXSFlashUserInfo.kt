/*
 * Inflates a member header layout into this view and fills it through one of two init overloads:
 * one loads the picture from a URL with Picasso, the other takes a bitmap. Until init runs, the
 * views show whatever the layout holds. Each call replaces the texts and the info button's click
 * listener.
 */
package com.belrelia.sdk.ui.template

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.utils.ext.inflate
import com.belrelia.sdk.ui.base.utils.ext.marquee
import com.squareup.picasso.Picasso

/**
 * A mobile ID member's header: picture, name, a scrolling caption, and an info button.
 */
class AXSFlashUserInfo(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    init {
        context.inflate(R.layout.axs_widget_flash_user_info, this, true)
    }

    fun init(scrollText: String, username: String, userImage: String?, onInfoClickListener: () -> Unit) {
        findViewById<TextView>(R.id.axsFlashUserName).text = username
        findViewById<TextView>(R.id.axsFlashUserCaption).apply { text = scrollText }.marquee()
        // Picasso shows the placeholder while it loads. A null URL starts no request and leaves
        // the placeholder in place.
        Picasso.get().load(userImage).placeholder(R.drawable.axs_placeholder_user).into(findViewById<ImageView>(R.id.axsFlashUserImage))
        findViewById<ImageView>(R.id.axsFlashUserInfoBtn).setOnClickListener { onInfoClickListener() }
    }

    /** The same with the picture as a bitmap; without one, the placeholder shows. */
    fun init(scrollText: String, username: String, userImage: Bitmap?, onInfoClickListener: () -> Unit) {
        // The cast to String? picks the URL overload instead of this one, so the texts, listener
        // and placeholder are set with no Picasso request. A non-null bitmap then replaces the
        // placeholder.
        init(scrollText, username, null as String?, onInfoClickListener)
        userImage?.let { findViewById<ImageView>(R.id.axsFlashUserImage).setImageBitmap(it) }
    }
}
