/*
 * Pages through the account's mobile ID members in a ViewPager2, one barcode per page. After init
 * binds a fragment or activity, show attaches the adapter, observes the view model's members and
 * reload results, then asks for a reload. Each members update is narrowed by the showOnly filter
 * when one is set, handed to the adapter and reported to the refresh listener. The fake-barcode
 * and COVID flags are read when a page is bound, so a change shows on the next rebind.
 */
package com.belrelia.sdk.ui.template.mobileid

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.models.flashseats.User
import com.belrelia.sdk.core.utils.covid.CovidUIManager
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.utils.adapters.SimpleRecyclerViewAdapter
import com.belrelia.sdk.ui.base.utils.adapters.SimpleViewHolder
import com.belrelia.sdk.ui.base.utils.barcodeBitmap
import com.belrelia.sdk.ui.template.tickets.AXSBaseComponentView

/**
 * The barcodes of the account's mobile ID members, one page each (a tap gives the member a fresh
 * barcode). With the COVID notice on, a member's barcode shows once the user has agreed to its events'
 * health rules; a fake barcode shows instead of all of them once tickets are no longer valid.
 */
class AXSMobileIdView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : AXSBaseComponentView<AXSMobileIdViewModel>(context, attrs, defStyleAttr) {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    override val modelClass = AXSMobileIdViewModel::class

    /**
     * JvmName renames this property's getter so that on the JVM it does not clash with the
     * explicit getBarcodesViewPager below.
     */
    @get:JvmName("barcodesViewPagerProp")
    val barcodesViewPager = ViewPager2(context).also { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }

    fun getBarcodesViewPager(): ViewPager2 = barcodesViewPager

    /**
     * Starts empty and is refilled from each members update; the second lambda reads memberId,
     * using 0 when it is null.
     */
    private val adapter = SimpleRecyclerViewAdapter<User>(emptyList(), { memberId ?: 0 }, { BarcodeHolder(it) })
    private val covid = CovidUIManager({ AXSSDK.user.covidManager }, { AXSSDK.user })
    private var onRefresh: ((AXSMobileIdView) -> Unit)? = null
    private var onReload: ((Boolean) -> Unit)? = null
    private var onWebPage: ((String) -> Unit)? = null
    /**
     * Null shows every member; otherwise it is applied to each members update before the adapter
     * sees it.
     */
    private var filter: UserFilterLambda? = null
    private var fakeBarcode = false
    private var covidNotice = false
    /**
     * Set once the COVID alert has been offered and never cleared, so this view offers it at most
     * once, even across later reloads.
     */
    private var covidAlertShown = false

    val itemsCount: Int get() = adapter.itemCount

    /**
     * One of the two init overloads must run before show, which otherwise fails with "Not
     * initialized", and before model is read.
     */
    fun init(fragment: Fragment): AXSMobileIdView = apply { initFragment(fragment) }

    fun init(activity: AppCompatActivity): AXSMobileIdView = apply { initActivity(activity) }

    /** [listener] runs each time the barcodes have been read. */
    fun setOnRefreshListener(listener: (AXSMobileIdView) -> Unit): AXSMobileIdView = apply { onRefresh = listener }

    /** [listener] hears whether each reload succeeded. */
    fun setOnReloadListener(listener: (success: Boolean) -> Unit): AXSMobileIdView = apply { onReload = listener }

    fun setCovidNoticeEnabled(enabled: Boolean): AXSMobileIdView = apply { covidNotice = enabled }

    fun onNavigateToWebPage(listener: ((url: String) -> Unit)?): AXSMobileIdView = apply { onWebPage = listener }

    /** Shows only the member [memberId] of the region [regionId]. */
    fun showOnly(memberId: Long, mobileId: Long, regionId: String?) {
        // Only stores the filter; the pages change on the next members update, such as the one
        // show receives.
        filter = UserFilterLambda(memberId, mobileId, regionId)
    }

    fun setFakeBarcodeEnabled(enabled: Boolean): AXSMobileIdView = apply {
        fakeBarcode = enabled
        // Rebinds every page so the placeholder or the real barcodes appear at once.
        adapter.notifyDataSetChanged()
    }

    override fun show() {
        super.show()
        barcodesViewPager.adapter = adapter
        // Observed with the host's lifecycle; LiveData hands over the current value first, so the
        // members already in the profile show before the reload answers.
        model.users.observe(this) { all ->
            val users = filter?.invoke(all) ?: all
            adapter.setData(users)
            adapter.notifyDataSetChanged()
            onRefresh?.invoke(this)
            // Picks the first listed member who still needs the agreement, only while the notice
            // is on and no alert has been offered; with members A (agreed) and B (not), the alert
            // is for B.
            users.firstOrNull { covidNotice && covid.shouldShowCovidAgreement(it) }?.takeUnless { covidAlertShown }?.let { user ->
                covidAlertShown = true
                // The first callback rebinds every page, which re-runs the check in bind; the
                // second closes the dialog and passes its url to the web page listener, and the
                // url is dropped when none is set.
                covid.showAlert(context, user, R.style.Axs_Theme_Light_AlertDialog, { adapter.notifyDataSetChanged() }) { dialog, url ->
                    dialog.dismiss()
                    onWebPage?.invoke(url)
                }
            }
        }
        model.reloaded.observe(this) { onReload?.invoke(it) }
        model.reload()
    }

    inner class BarcodeHolder(parent: ViewGroup) : SimpleViewHolder<User>(R.layout.axs_widget_mobile_id_barcode, parent) {
        val mobileIdView: AXSMobileIdView get() = this@AXSMobileIdView

        init {
            itemView.setOnClickListener(BarcodeHolderClickListener(this))
        }

        override fun bind(item: User) {
            super.bind(item)
            val image = itemView.findViewById<ImageView>(R.id.axsMobileIdBarcode)
            // The invalid-barcode image replaces the real one while fake barcodes are on, or while
            // the notice is on and this member has not agreed.
            if (fakeBarcode || (covidNotice && covid.shouldShowCovidAgreement(item))) image.setImageResource(R.drawable.axs_invalid_barcode)
            else image.setImageBitmap(barcodeBitmap(item.barcode))
            // Null name parts are dropped before joining, so a lone first name shows without a
            // trailing space, and no names give an empty label.
            itemView.findViewById<TextView>(R.id.axsMobileIdBarcodeName).text = listOfNotNull(item.firstName, item.lastName).joinToString(" ")
        }
    }
}
