package com.belrelia.sdk.ui.content.tickets.upcoming.empty

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.belrelia.sdk.core.utils.secondsAgo
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.data.InAppBroadcast
import com.belrelia.sdk.ui.base.data.models.AppViewModel
import com.belrelia.sdk.ui.base.template.BaseFragment
import com.belrelia.sdk.ui.base.utils.getNavController
import com.belrelia.sdk.ui.base.utils.getViewModel
import com.belrelia.sdk.ui.base.utils.observe
import com.belrelia.sdk.ui.base.utils.observeWith
import com.belrelia.sdk.ui.base.utils.ext.hasInternetConnection
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrGone
import com.belrelia.sdk.ui.base.utils.ext.setHtmlText
import com.belrelia.sdk.ui.base.utils.widgets.RecyclerViewPagerIndicator
import com.belrelia.sdk.ui.content.other.WebPageViewModel
import com.belrelia.sdk.ui.content.tickets.details.Details
import com.belrelia.sdk.ui.template.AXSBanner
import com.belrelia.sdk.ui.template.AXSFlashUserInfo
import com.belrelia.sdk.ui.template.mobileid.AXSMobileIdView

/**
 * This fragment is responsible for displaying content in case user has no upcoming events.
 * It shows personal details, Mobile ID barcodes and description about Mobile ID when user has FS Account associated.
 * If user has connection without FS Account info about no events is shown.
 * If no internet connection and user has no FS account info about missing connection is shown.
 */
internal class NoUpcomingEventsFragment : BaseFragment() {
    /**
     * Modes of view
     */
    private enum class Mode { NoInternet, NoEvents, FSNoInternet, FSNoEvents, MobileId; }

    /**
     * Functionalities related to history of orders required for some modes
     */
    private val appModel by lazy { activity!!.getViewModel(AppViewModel::class, null) }
    /**
     * Functionalities related stored data
     */
    private val model by lazy { getViewModel(NoUpcomingEventsViewModel::class, null) }
    /**
     * Mode of fragment selected by logic in [onCreate] method.
     */
    private lateinit var mode: Mode

    /**
     * Override of [BaseFragment.onCreate]
     * It executes the logic that assign a specific mode for view
     * and screen configuration
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The mode has to be chosen here, before the view exists, because configureFragment picks
        // the layout from it and onViewCreated reads the lateinit mode.
        super.onCreate(savedInstanceState)

        // check if history update in progress or if it's already updated
        val isOrderHistoryLoading = appModel.isOrderHistoryLoading
        val isOrderHistoryLoaded = appModel.orderHistory != null
        // check internet connection
        val hasInternetConnection = context!!.hasInternetConnection

        // select view mode
        mode = when {
            // The first branch wins whenever history is still loading for an FS account, so the
            // barcodes show while loading even if there is no connection; without an FS account a
            // load in progress falls through to the connection checks.
            isOrderHistoryLoading && !isOrderHistoryLoaded && model.hasFSAccount -> Mode.MobileId
            !hasInternetConnection && !isOrderHistoryLoaded && model.hasFSAccount -> Mode.FSNoInternet
            // Both no-internet modes apply only when no history has been loaded yet; with loaded
            // history and no connection the fragment falls through to an events mode.
            !hasInternetConnection && !isOrderHistoryLoaded && !model.hasFSAccount -> Mode.NoInternet
            model.hasFSAccount -> Mode.FSNoEvents
            else -> Mode.NoEvents
        }

        // configure fragment
        configureFragment {
            layout = when (mode) {
                Mode.NoInternet -> R.layout.axs_tickets_no_upcoming_event_no_internet_fragment
                Mode.NoEvents -> R.layout.axs_tickets_no_upcoming_event_no_events_fragment
                // MobileId shares the FS no-internet layout; initModeMobileId(false) hides the
                // no-internet label, so the same views serve both cases.
                Mode.FSNoInternet, Mode.MobileId -> R.layout.axs_tickets_no_upcoming_event_fs_no_internet_fragment
                Mode.FSNoEvents -> R.layout.axs_tickets_no_upcoming_event_fs_no_events_fragment
            }
            homeIcon = R.drawable.axs_ic_toolbar_close
            // The toolbar is shown only for the non-FS modes; FS layouts supply their own home
            // view, which is why setupFSContent wires a click to navigateUp.
            toolbarVisible = mode == Mode.NoInternet || mode == Mode.NoEvents
            translucentToolbar = model.hasFSAccount
            translucentStatusBar = model.hasFSAccount
            botBarVisible = false
            // The FS modes show the user's account content and Mobile ID barcodes, so they are
            // marked secure.
            secure = mode == Mode.FSNoInternet || mode == Mode.FSNoEvents || mode == Mode.MobileId
        }
    }

    /**
     * Override of [BaseFragment.onViewCreated]
     * It selects and calls one of mode configuration methods.
     * It setups a static content that depends on mode called.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        when (mode) {
            Mode.NoInternet -> initModeNoInternet()
            Mode.NoEvents -> initModeNoEvents()
            // Passing true shows the no-internet label; the same setup is used for MobileId with
            // the label hidden.
            Mode.FSNoInternet -> initModeMobileId(true)
            Mode.FSNoEvents -> initModeFSNoEvents()
            Mode.MobileId -> initModeMobileId(false)
        }

        // listener for autoreload after loading history
        setupReloadOnHistoryUpdate()
    }

    /**
     * Setup of the no internet mode.
     * The layout alone says that updating is not possible because of no internet connection.
     */
    private fun initModeNoInternet() {
        // no specific set up required
    }

    /**
     * Setup of the no events mode.
     * It shows update date and information about no events in orders history.
     * It contains a button that requests showing all offers.
     */
    private fun initModeNoEvents() {
        // get views
        val seeAll = requireView().findViewById<Button>(R.id.axsNoUpcomingEventsSeeAllBtn)
        val lastUpdated = requireView().findViewById<TextView>(R.id.axsNoUpcomingEventsLastUpdated)

        // setup
        setupSeeAll(seeAll)
        setupLastUpdatedLastUpdated(lastUpdated)
    }

    /**
     * Setup of the FS no events mode.
     * It shows user photo, profile name and update date.
     * It informs about no events in orders history and contains a button that requests showing all offers.
     */
    private fun initModeFSNoEvents() {
        // get views
        val userDetails = requireView().findViewById<AXSFlashUserInfo>(R.id.axsNoUpcomingEventsFsNoEventsUserInfo)
        val home = requireView().findViewById<ImageView>(R.id.axsNoUpcomingEventsFsNoEventsHome)
        val seeAll = requireView().findViewById<Button>(R.id.axsNoUpcomingEventsFsNoEventsSeeAllBtn)
        val lastUpdated = requireView().findViewById<TextView>(R.id.axsNoUpcomingEventsFsNoEventsLastUpdated)

        // setup
        setupFSContent(userDetails, home)
        setupSeeAll(seeAll)
        setupLastUpdatedLastUpdated(lastUpdated)
    }

    /**
     * Setup of the Mobile ID mode.
     * This mode is used for case of loading data or mode when user has Mobile ID but no internet connection.
     * It shows user photo, profile name and Mobile ID barcodes.
     */
    private fun initModeMobileId(showNoInternetLabel: Boolean) {
        // if in no internet mode show label about that
        requireView().findViewById<TextView>(R.id.axsNoUpcomingEventsFsNoInternetLabel).makeVisibleOrGone(showNoInternetLabel)

        // get views
        val userDetails = requireView().findViewById<AXSFlashUserInfo>(R.id.axsNoUpcomingEventsFsNoInternetUserInfo)
        val home = requireView().findViewById<ImageView>(R.id.axsNoUpcomingEventsFsNoInternetHome)
        val barcodes = requireView().findViewById<AXSMobileIdView>(R.id.axsNoUpcomingEventsFsNoInternetBarcodes)
        val pageIndicator = requireView().findViewById<RecyclerViewPagerIndicator>(R.id.axsNoUpcomingEventsFsNoInternetPagerIndicator)
        val banner = requireView().findViewById<AXSBanner>(R.id.axsNoUpcomingEventsFsNoInternetBanner)

        // setup
        setupFSContent(userDetails, home)
        setupFSBarcodeContent(barcodes, pageIndicator, banner)
    }

    /**
     * This shows the user's name and image in the header.
     * Clicking the home view navigates up.
     */
    private fun setupFSContent(userDetails: AXSFlashUserInfo, home: View) {

        // get user's information that will be displayed in header
        val userNameFormat = R.string.axs_ticket_detail_username_format
        // Missing profile names become empty strings, so the formatted name still renders,
        // possibly with stray separators from the format.
        val firstName: String = this.model.userProfile?.firstName ?: ""
        val lastName: String = this.model.userProfile?.lastName ?: ""

        val userName = getString(userNameFormat, firstName, lastName)

        // home

        home.setOnClickListener {
            navigateUp()
        }

        // user details info

        userDetails.init(
            context!!.getString(R.string.axs_mobile_id_caption),
            userName,
            this.model.userImage
        ) {
            // show about dialog
            AlertDialog.Builder(context)
                .setTitle(R.string.axs_mobile_id_about_title)
                .setMessage(R.string.axs_mobile_id_about_content)
                .setPositiveButton(R.string.axs_mobile_id_about_btn_ok) { dialog, _ -> dialog.dismiss() }
                .show()
        }
    }

    /**
     * This updates and displays the Mobile ID barcodes that can be used in the venue.
     */
    private fun setupFSBarcodeContent(barcodes: AXSMobileIdView, pagerIndicator: RecyclerViewPagerIndicator, banner: AXSBanner) {
        // The refresh listener is attached before show() so the indicator visibility is set on the
        // first barcode load too.
        with (barcodes) {

            // init view
            init(this@NoUpcomingEventsFragment)
                .setOnRefreshListener {
                    // show pager indicator when there is more than one barcode
                    pagerIndicator.makeVisibleOrGone(it.itemsCount > 1)
                    // The indicator is flushed after each refresh so its dots match the new
                    // barcode count.
                    pagerIndicator.flush(true)
                }
                .setOnReloadListener {
                    // show warning banner when reloading failed
                    if (!it) {
                        // reset() clears earlier banner state before the warning is built, so
                        // repeated failures do not stack icons or messages.
                        banner
                            .reset()
                            .icon(R.drawable.axs_ic_close)
                            .message(AXSBanner.Type.Warning, R.string.axs_ticket_detail_mobile_id_refresh_error)
                            .show()
                    } else {
                        banner.hide()
                    }
                }
                .onNavigateToWebPage { url ->
                    this@NoUpcomingEventsFragment.getNavController().navigate(
                        R.id.action_axs_no_upcoming_event_to_web_page,
                        WebPageViewModel(url, "", true)
                    )
                }
                .show()
        }

        // configure indicator to update and show data
        pagerIndicator.bind(barcodes.barcodesViewPager, R.layout.axs_indicator_light) { item, _, selected ->
            item.isActivated = selected
        }
    }

    /**
     * This displays information about last time when information about status of orders was updated.
     */
    private fun setupLastUpdatedLastUpdated(lastUpdated: TextView) {
        // history changed
        appModel.orderHistoryTask.observe(this) {

            // get data
            val createdNBefore = it.data?.updated?.secondsAgo()

            // show status
            lastUpdated.setHtmlText(
                if (it.isLoading) {
                    // status: rebuilding
                    getString(R.string.axs_shared_order_history_state_refreshing)
                } else {
                    // status: idle
                    Details.lastUpdateDescription(createdNBefore, context)
                }
            )
        }
    }

    /**
     * When loading of the history finishes it navigates to the upcoming events page.
     */
    private fun setupReloadOnHistoryUpdate() {
        // The callback fires only after a transition from loading to not loading, so a history
        // task that is already idle when observed does not navigate straight away.
        appModel.orderHistoryTask.observeWith(this,
            onLoading = { it.isLoading },
            onSuccess = { !it.isLoading }
        ) {
            // This runs in every mode, so a history refresh that finishes while this page is open
            // always leaves it for the upcoming events page, even when no events are found again.
            getNavController().navigate(R.id.action_axs_no_upcoming_event_to_upcoming_event)
        }
    }

    /**
     * This sends a broadcast requesting that all offers are shown.
     */
    private fun setupSeeAll(view: View) {
        view.setOnClickListener {
            // send broadcast
            InAppBroadcast.SeeAllOffers.send(context!!)
        }
    }
}
