/*
 * Shows an order's event details in a bottom sheet over a blurred event image, and leaves
 * subclasses to add either a ticket view or a livestream view. onViewCreated picks the mode from
 * the view model and wires the sheet so that its slide offset cross-fades a short header against
 * the full event info. It fills both from the order's event and observes the ticket's back text to
 * fill an optional flip side. Flipping swaps the target and back views with two paired animators
 * and stores the side shown in the view model, so initFlip can restore it when the view is
 * rebuilt. Screen brightness is forced to full while resumed and restored on pause.
 */
package com.belrelia.sdk.ui.content.tickets.details.base

import android.animation.Animator
import android.animation.AnimatorInflater
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Lifecycle
import com.belrelia.sdk.core.models.AXSEvent
import com.belrelia.sdk.core.models.AXSOrder
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.data.Services
import com.belrelia.sdk.ui.base.template.BaseFragment
import com.belrelia.sdk.ui.base.utils.UI
import com.belrelia.sdk.ui.base.utils.navController
import com.belrelia.sdk.ui.base.utils.observe
import com.belrelia.sdk.ui.base.utils.ext.launchGeo
import com.belrelia.sdk.ui.base.utils.ext.getScreenBrightness
import com.belrelia.sdk.ui.base.utils.ext.makeGone
import com.belrelia.sdk.ui.base.utils.ext.makeVisible
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrGone
import com.belrelia.sdk.ui.base.utils.ext.marquee
import com.belrelia.sdk.ui.base.utils.ext.setHtmlText
import com.belrelia.sdk.ui.base.utils.ext.setScreenBrightness
import com.belrelia.sdk.ui.base.utils.ext.setWithUrlHandling
import com.belrelia.sdk.ui.base.utils.widgets.ExtTextView
import com.belrelia.sdk.ui.base.utils.widgets.LinkTextView
import com.belrelia.sdk.ui.data.DateFormatStyle
import com.belrelia.sdk.ui.data.dateFormatter
import com.belrelia.sdk.ui.data.dayOfWeekFormatter
import com.belrelia.sdk.ui.data.localTimeZone
import com.belrelia.sdk.ui.data.timeFormatter
import com.belrelia.sdk.ui.content.other.WebPageViewModel
import com.belrelia.sdk.ui.template.AXSEventView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import kotlin.math.pow
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Base fragment for Ticket Details
 */
abstract class TicketDetailsBaseFragment : BaseFragment() {

    /**
     * Supplies the livestream settings, the ticket back text and the isFlipped flag that outlives
     * a rebuilt view.
     */
    protected abstract val viewModel: TicketDetailsBaseViewModel
    protected abstract val order : AXSOrder
    /**
     * BottomSheetBehavior.from throws unless this view's layout params belong to a
     * CoordinatorLayout.
     */
    protected abstract val bottomSheetView : View
    /**
     * When null, flipping is off: the back-info button is hidden and the back-text observer does
     * nothing.
     */
    protected open val flipData : FlipData? = null

    /**
     * Assigned only in onViewCreated, so calling navigateUp before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bottomSheet: BottomSheetBehavior<View>

    /**
     * Back presses are always consumed and routed through navigateUp, so the sheet collapses
     * before leaving.
     */
    override fun onBackPressed(): Boolean {
        navigateUp()
        return true
    }

    override fun navigateUp() {
        bottomSheet.state = BottomSheetBehavior.STATE_COLLAPSED
        // The 250 ms wait gives the collapse time to play before the screen is popped.
        scope.launch(context = UI) {
            delay(250)
            super.navigateUp()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val livestreamUrl = viewModel.livestreamUrl
        // Exactly one of the two subclass hooks runs. buildLivestreamData also accepts a null URL.
        if (viewModel.isLivestreamEnabled) {
            initLivestreamMode(buildLivestreamData(livestreamUrl))
        } else {
            initTicketsMode()
        }

        view.findViewById<ImageView>(R.id.axsTicketsDetailsHomeButton)
            .setImageResource(if (isUpcomingMode) R.drawable.axs_ic_toolbar_close else R.drawable.axs_ic_toolbar_back)
        view.findViewById<ImageView>(R.id.axsTicketsDetailsHomeButton).setOnClickListener { navigateUp() }

        val behavior = BottomSheetBehavior.from(bottomSheetView)
        behavior.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {}
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // Slides reported while the fragment is not resumed are ignored.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    updateAnimationState(slideOffset)
                }
            }
        })
        // Starting collapsed and expanding 250 ms later makes the sheet slide up on entry, so
        // onSlide drives the header fade from the start.
        behavior.state = BottomSheetBehavior.STATE_COLLAPSED
        // Let the event info scroll only once the sheet is fully expanded
        view.findViewById<ScrollView>(R.id.axsTicketDetailsEventInfoScroll).setOnTouchListener { v, _ ->
            v.parent.requestDisallowInterceptTouchEvent(behavior.state == BottomSheetBehavior.STATE_EXPANDED)
            // Returning false leaves the touch to the ScrollView; only the parent's interception
            // changes.
            false
        }
        scope.launch(context = UI) {
            delay(250)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
        bottomSheet = behavior

        // The blur runs on the loaded bitmap; the placeholder and error drawables are used as they
        // are.
        Picasso.get()
            .load(order.event.imageUrl)
            .placeholder(R.drawable.axs_placeholder_event_blurred)
            .error(R.drawable.axs_placeholder_event_blurred)
            .transform(BlurTransformation(context))
            .into(view.findViewById<ImageView>(R.id.axsTicketDetailsImg))

        initShortEventInfo(order.event)
        initFullEventInfo(order.event)

        viewModel.ticketBack.observe(this) { state ->
            flipData?.apply {
                val back = state.data
                // The back-info button shows only once loading has finished with non-null text;
                // while loading, or with no text, it is hidden.
                if(back != null && !state.isLoading){
                    view.findViewById<ImageView>(R.id.axsTicketDetailsEventBackInfo).makeVisible()
                    val preparedBackHtmlText = prepareHtmlText(back)
                    contentHolder.setWithUrlHandling(this@TicketDetailsBaseFragment, preparedBackHtmlText) {
                        // Link taps in the back text open webPageNavigationRes with
                        // WebPageViewModel(url, "", true).
                        navController.navigate(webPageNavigationRes, WebPageViewModel(it, "", true))
                    }
                } else {
                    view.findViewById<ImageView>(R.id.axsTicketDetailsEventBackInfo).makeGone()
                }
            }
        }

        // Runs after the observer is registered; it sets the back-info button from flipData alone
        // and restores a saved flip.
        initFlip()
    }

    // region events section
    private fun initShortEventInfo(event: AXSEvent) {
        // Uses view!! and context!!, so it must run only while the view exists, as it does from
        // onViewCreated.
        val eventTitle = view!!.findViewById<ExtTextView>(R.id.axsTicketsDetailsEventShortInfoTitle)
        val eventDate = view!!.findViewById<ExtTextView>(R.id.axsTicketsDetailsEventShortInfoDate)
        eventTitle.text = event.title
        val time = AXSEventView.formatEventDate(context!!, event)
        // The venue title is appended through a format string only when it is non-empty.
        eventDate.text = "${time.day} ${time.date}${time.time}".let { text ->
            if (event.venue.title.isEmpty()) text
            else context!!.getString(R.string.axs_ticket_detail_date_venue_format, text, event.venue.title)
        }

        eventTitle.marquee()
        eventDate.marquee()
    }

    private fun initFullEventInfo(event: AXSEvent) {
        val venue = event.venue

        AXSEventView.formatEventDate(context!!, event).apply {
            view!!.findViewById<TextView>(R.id.axsTicketDetailsEventInfoDay).text  = this.day
            view!!.findViewById<TextView>(R.id.axsTicketDetailsEventInfoDate).text = this.date
            view!!.findViewById<TextView>(R.id.axsTicketDetailsEventInfoTime).text = this.time
        }

        view!!.findViewById<TextView>(R.id.axsTicketDetailsEventInfoTitle).text = event.title

        view!!.findViewById<TextView>(R.id.axsTicketDetailsEventInfoPresentedBy).apply {
            // A null presentedBy hides the line; otherwise its text is rendered as HTML.
            makeVisibleOrGone(event.presentedBy != null)
            setHtmlText(event.presentedBy)
        }

        view!!.findViewById<TextView>(R.id.axsTicketDetailsEventInfoSubTitle).apply {
            makeVisibleOrGone(event.supporting != null)
            text = event.supporting ?: ""
        }

        // A missing city or state is left out.
        view!!.findViewById<TextView>(R.id.axsTicketDetailsEventInfoLocation).text = listOfNotNull(
            venue.title,
            venue.city,
            venue.state
        ).joinToString(separator = ", ")

        val mapLocateBtn = view!!.findViewById<ImageButton>(R.id.axsTicketDetailsEventInfoLocateBtn)
        // Shown when both coordinates exist or the venue has a title; launchGeo then receives
        // possibly null coordinates.
        mapLocateBtn.makeVisibleOrGone((venue.latitude != null && venue.longitude != null) || venue.title.isNotEmpty())
        // The safe call makes a click after detaching do nothing.
        mapLocateBtn.setOnClickListener { context?.launchGeo(venue.latitude, venue.longitude, venue.title) }

        if (event.description != null) {
            view!!.findViewById<WebView>(R.id.axsTicketDetailsEventInfoDescription).apply {
                // With a WebViewClient set, the WebView loads followed links itself instead of
                // handing them to another app.
                webViewClient = WebViewClient()
                setBackgroundColor(Color.TRANSPARENT)
                // The description is wrapped in a page whose CSS makes the text white to suit the
                // transparent background.
                val css = "<html><head><style type=\"text/css\">body{color: #FFFFFF}</style></head><body>${event.description}</body></html>"
                // Encoding as base64 keeps characters such as '#' or '%' in the HTML from being
                // read as URL syntax by loadData.
                loadData(Base64.encodeToString(css.toByteArray(), Base64.NO_PADDING), "text/html", "base64")
            }
        } else view!!.findViewById<Group>(R.id.axsTicketDetailsEventInfoDescriptionGroup).makeGone()
    }
    // endregion

    // region flip section
    private fun initFlip() {
        view!!.findViewById<ImageView>(R.id.axsTicketDetailsEventBackInfo).makeVisibleOrGone(flipData != null)
        flipData?.apply {
            // A larger camera distance limits perspective distortion during the rotation; for
            // example, density 2.0 gives 2.0 × 8000 = 16000.
            val scale = resources.displayMetrics.density * CAMERA_SCALE_FACTOR
            changeCameraDistance(back, scale)
            changeCameraDistance(target, scale)

            // The back button flips with reverse = false, showing target; the back-info button
            // uses reverse = true, showing back.
            flipBackBtn.setOnClickListener { runFlipAnimation(this, false) }
            view!!.findViewById<ImageView>(R.id.axsTicketDetailsEventBackInfo).setOnClickListener { runFlipAnimation(this, true) }
        }

        // Restoring a flip applies both visibility steps at once with no animation, leaving back
        // shown, target gone and only flip-back enabled.
        if (viewModel.isFlipped) {
            flipData?.apply {
                preUpdateViewsVisibility(this, true)
                postUpdateViewsVisibility(this, true)
            }
        }
    }
    // endregion

    // region animation section
    private fun changeCameraDistance(view: View, distance: Float) {
        view.cameraDistance = distance
    }

    private fun setFlipForwardEnabled(enabled: Boolean) {
        view!!.findViewById<ImageView>(R.id.axsTicketDetailsEventBackInfo).apply {
            isEnabled = enabled
        }
    }

    /**
     * Does nothing when flipData is null.
     */
    private fun setFlipBackEnabled(enabled: Boolean) {
        flipData?.flipBackBtn?.apply {
            isEnabled = enabled
        }
    }

    /**
     * Before the animation starts, the incoming side is made visible so both sides exist during
     * the rotation.
     */
    private fun preUpdateViewsVisibility(data: FlipData, reverse: Boolean) {
        data.apply {
            (if (reverse) back else target).makeVisible()
        }
    }

    /**
     * After the animation ends, the outgoing side is hidden and only the button that flips away
     * from the shown side is enabled.
     */
    private fun postUpdateViewsVisibility(data: FlipData, reverse: Boolean) {
        data.apply {
            (if (reverse) target else back).makeGone()
        }
        setFlipBackEnabled(reverse)
        setFlipForwardEnabled(!reverse)
    }

    /**
     * Both buttons are disabled first so a second tap cannot start another flip while one is
     * running.
     */
    fun runFlipAnimation(data: FlipData, reverse: Boolean) {
        val hide = if(reverse) data.target else data.back
        val show = if(reverse) data.back   else data.target

        setFlipForwardEnabled(false)
        setFlipBackEnabled(false)

        // The outgoing view gets card_flip, and only this animator's end listener finishes the
        // flip and records isFlipped.
        AnimatorInflater.loadAnimator(context, R.animator.card_flip).apply {
            setTarget(hide)
            preUpdateViewsVisibility(data, reverse)
            addListener(AnimationEndListener {
                // The flip ends even when the fragment paused meanwhile; only a view that is
                // gone is left alone.
                if (view != null) {
                    postUpdateViewsVisibility(data, reverse)
                    viewModel.isFlipped = reverse
                }
            })
            start()
        }
        // The incoming view's card_flip_back starts at the same moment and carries no listener.
        AnimatorInflater.loadAnimator(context, R.animator.card_flip_back).apply {
            setTarget(show)
            start()
        }
    }
    // endregion

    // region convenience
    protected val isUpcomingMode: Boolean by lazy { navController.has(R.id.axs_upcoming_event) }

    /**
     * For example, "a\nb" becomes "a<br>b", so line breaks survive HTML rendering.
     */
    fun prepareHtmlText(text: String) = text.replace("\n", "<br>")

    /**
     * The URL goes through prepareLivestreamUrl only when non-null. Formatters use local time, and
     * their day and date text is upper-cased.
     */
    private fun buildLivestreamData(rawUrl: String?): LivestreamData {
        val dayOfWeekFormatter = Services.dayOfWeekFormatter(useLocalTime = true)
        val dateFormatter = Services.dateFormatter(DateFormatStyle.Medium, useLocalTime = true)
        val timeFormatter = Services.timeFormatter(DateFormatStyle.Short, useLocalTime = true)
        val timeZoneFormatter = Services.localTimeZone
        val date = viewModel.livestreamStartDate
        val isStarted = viewModel.isLivestreamStarted
        val url = rawUrl?.let { viewModel.prepareLivestreamUrl(it) }

        // A started stream wins; otherwise a null start date gives the TBD text, and a known date
        // gives day, date and time with time zone.
        val description =  when {
            isStarted -> getString(R.string.axs_livestream_description_started)
            date.date == null -> getString(R.string.axs_livestream_description_not_started_tbd)
            else -> getString(
                R.string.axs_livestream_description_not_started,
                date.format(dayOfWeekFormatter)?.toUpperCase(),
                date.format(dateFormatter)?.toUpperCase(),
                formatDateWithTimeZone(date.format(timeFormatter), timeZoneFormatter))
        }

        return LivestreamData(url, description, isStarted)
    }

    private fun updateAnimationState(slideOffset: Float) {
        // With ANIMATION_SHIFT 0.6, offsets up to 0.6 give alpha 0 and offset 1.0 gives (0.4 /
        // 0.4)^0.3 = 1. Offset 0.8 gives 0.5^0.3 ≈ 0.81, so the fade rises quickly near the top.
        val alpha = ((0.0.coerceAtLeast(slideOffset - ANIMATION_SHIFT) / 0.4).pow(0.3)).toFloat()

        view!!.findViewById<LinearLayout>(R.id.axsTicketsDetailsEventShortInfoGroup).apply {
            this.alpha = alpha
            // At alpha 0, scrollY is minus the measured height, so the header content is shifted
            // fully out of its box; at alpha 1 it sits at 0.
            scrollY = ((alpha - 1) * this.measuredHeight).toInt()
        }
        view!!.findViewById<ConstraintLayout>(R.id.axsTicketDetailsEventInfoGroup).apply {
            // The full info fades opposite to the short header, so the two views cross-fade.
            this.alpha = 1 - alpha
        }
    }

    /**
     * Appends the zone only when both parts are non-null; otherwise it returns the time alone,
     * which may be null.
     */
    private fun formatDateWithTimeZone(time : String?, timeZoneFormatter : String?) =
        if(time != null && timeZoneFormatter != null) {
            getString(R.string.axs_ticket_detail_timezone_format, time, timeZoneFormatter)
        } else time

    /**
     * Both hooks do nothing by default. onViewCreated calls one of them before the sheet, image
     * and event info are set up.
     */
    protected open fun initTicketsMode() {}
    protected open fun initLivestreamMode(data : LivestreamData) {}
    // endregion

    data class FlipData(val target: View,
                        val back: View,
                        val flipBackBtn: View,
                        val contentHolder : LinkTextView,
                        val webPageNavigationRes : Int)
    /**
     * url is null when no raw URL was given; eventStarted mirrors isLivestreamStarted.
     */
    data class LivestreamData(val url: Uri?, val description: String, val eventStarted: Boolean)

    private class AnimationEndListener(private val onEnd: () -> Unit) : Animator.AnimatorListener {
        override fun onAnimationRepeat(animator: Animator) {}
        /**
         * Only the end callback is forwarded. An Animator that is cancelled still reports its end,
         * so a cancelled flip also runs onEnd.
         */
        override fun onAnimationEnd(animator: Animator) = onEnd()
        override fun onAnimationCancel(animator: Animator) {}
        override fun onAnimationStart(animator: Animator) {}
    }

    /**
     * The default factor 3.0 is the blur radius passed to ScriptIntrinsicBlur.
     */
    private class BlurTransformation(context : Context?, val factor : Float = 3.0f) : Transformation {
        var rs : RenderScript = RenderScript.create(context)

        override fun key(): String {
            // Picasso combines this key with the request when caching the transformed image.
            return "blur"
        }

        override fun transform(bitmap: Bitmap): Bitmap {
            // Blurs a mutable ARGB_8888 copy, since the intrinsic reads and writes four 8-bit
            // channels (U8_4).
            val blurredBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)

            val input = Allocation.createFromBitmap(rs, blurredBitmap, Allocation.MipmapControl.MIPMAP_FULL, Allocation.USAGE_SHARED)
            val output = Allocation.createTyped(rs, input.type)

            val script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
            script.setInput(input)
            script.setRadius(factor)
            script.forEach(output)
            output.copyTo(blurredBitmap)
            input.destroy()
            output.destroy()
            script.destroy()
            rs.destroy()

            // Picasso requires the source bitmap to be recycled when a transformation returns a
            // different bitmap.
            bitmap.recycle()

            return blurredBitmap
        }
    }

    /**
     * Holds the window brightness saved in onResume so onPause can restore it.
     */
    private var initialBrightness = 0f

    override fun onPause() {
        super.onPause()
        lifecycleActivity!!.setScreenBrightness(initialBrightness)
    }

    override fun onResume() {
        super.onResume()
        // The current brightness is read before full brightness is forced, so the saved value is
        // the one the window had before this fragment resumed.
        initialBrightness = lifecycleActivity!!.getScreenBrightness()
        lifecycleActivity!!.setScreenBrightness(android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL)
    }

    companion object {
        /**
         * Slide offset below which the short header stays fully transparent; the remaining 0.4 of
         * travel spans the fade.
         */
        private const val ANIMATION_SHIFT = 0.6
        /**
         * Multiplied by screen density to set each flip view's camera distance.
         */
        private const val CAMERA_SCALE_FACTOR = 8000
    }
}
