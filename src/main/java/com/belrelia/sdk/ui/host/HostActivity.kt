/*
 * Hosts the SDK's navigation graph. onCreate initialises AXSSDK first, then inflates the layout,
 * sets the graph, links the bottom bar to the nav controller and registers a receiver for every
 * InAppBroadcast action. onDestroy unregisters that receiver. Screens call applyFragmentConfig
 * through BaseFragment.Host to reshape the toolbar, the content's position, the bottom bar and the
 * window flags. Back and home presses go to the current screen first.
 */
package com.belrelia.sdk.ui.host

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.NavigationUI
import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.data.InAppBroadcast
import com.belrelia.sdk.ui.base.template.BaseFragment
import com.belrelia.sdk.ui.base.template.FragmentConfig
import com.belrelia.sdk.ui.base.utils.ext.launchInBrowser
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * The SDK's start: sets the SDK up against the backend at [EXTRA_BASE_URL] (else the `axs_base_url`
 * setting), shows the screens of the navigation graph under a toolbar and over a bottom bar, applies each
 * screen's settings, and answers the screens' broadcasts. The first screen is Your Tickets, which sends a
 * signed-out user to sign in first.
 */
class HostActivity : AppCompatActivity(), BaseFragment.Host {
    /**
     * Looked up on every access, so it can be used only after setContentView has created the nav
     * host. The cast throws if that fragment is missing.
     */
    private val navHost get() = supportFragmentManager.findFragmentById(R.id.axsHostNavHost) as NavHostFragment
    private val toolbar get() = findViewById<Toolbar>(R.id.axsHostToolbar)

    /** The screen shown now. */
    private val screen get() = navHost.childFragmentManager.primaryNavigationFragment as? BaseFragment
    /**
     * Finds the InAppBroadcast whose action string matches the intent; an action that matches none
     * gives null and is ignored.
     */
    private val broadcasts = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (InAppBroadcast.all.firstOrNull { it.action == intent.action }) {
                InAppBroadcast.NavigateToMyAccount -> findViewById<BottomNavigationView>(R.id.axsHostBottomBar).selectedItemId = R.id.axs_my_account
                // Opens the current region's web address in a browser.
                InAppBroadcast.SeeAllOffers -> launchInBrowser(Uri.parse(AXSSDK.getLocales().region.axsWebUrl))
                null -> Unit
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The SDK is initialised before super.onCreate, so it is already set up when
        // super.onCreate restores any saved fragments. The intent extra, when present, overrides
        // the base URL resource.
        AXSSDK.init(this, intent.getStringExtra(EXTRA_BASE_URL) ?: getString(R.string.axs_base_url))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.axs_host_activity)
        setSupportActionBar(toolbar)
        val navController = navHost.navController
        navController.setGraph(R.xml.axs_navigation)
        NavigationUI.setupWithNavController(findViewById<BottomNavigationView>(R.id.axsHostBottomBar), navController)
        // The filter holds every InAppBroadcast action, which is the same list that onReceive
        // matches against.
        val filter = IntentFilter().apply { InAppBroadcast.all.forEach { addAction(it.action) } }
        // From API 33 the receiver is registered as not exported, so only this app's own
        // broadcasts reach it. Older versions register it without the flag.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(broadcasts, filter, RECEIVER_NOT_EXPORTED) else registerReceiver(broadcasts, filter)
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate; unregistering a receiver that is not registered
        // throws.
        unregisterReceiver(broadcasts)
        super.onDestroy()
    }

    override fun onBackPressed() {
        // The screen handles back when it returns true. A false result, or no BaseFragment screen,
        // falls back to the activity's default handling.
        if (screen?.onBackPressed() != true) super.onBackPressed()
    }

    /**
     * The toolbar's home button goes to the current screen. When screen is null, or its result is
     * null, the nav controller navigates up instead.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == android.R.id.home) screen?.onHomePressed() ?: navHost.navController.navigateUp()
        else super.onOptionsItemSelected(item)

    override fun applyFragmentConfig(config: FragmentConfig) {
        val toolbar = toolbar
        toolbar.isVisible = config.toolbarVisible
        // A zero resource id means no elevation was given, so 4 dp is used, converted with the
        // display density. For example, a density of 3 gives 12 px.
        toolbar.elevation = if (config.toolbarElevation != 0) resources.getDimension(config.toolbarElevation) else 4 * resources.displayMetrics.density
        toolbar.setBackgroundColor(if (config.translucentToolbar) Color.TRANSPARENT else ContextCompat.getColor(this, R.color.axs_toolbar))
        val content = findViewById<View>(R.id.axsHostNavHost)
        (content.layoutParams as RelativeLayout.LayoutParams).apply {
            // With a translucent toolbar the content starts at the top, beneath the toolbar;
            // otherwise it is laid out below the toolbar. requestLayout applies the changed rule.
            if (config.translucentToolbar) removeRule(RelativeLayout.BELOW) else addRule(RelativeLayout.BELOW, R.id.axsHostToolbar)
        }
        content.requestLayout()
        // A title resource of 0 clears the title.
        title = if (config.title != 0) getString(config.title) else ""
        supportActionBar?.setDisplayHomeAsUpEnabled(config.homeIcon != 0)
        // The indicator is only replaced when a screen gives an icon; with 0 the up button is
        // hidden anyway.
        if (config.homeIcon != 0) supportActionBar?.setHomeAsUpIndicator(config.homeIcon)
        findViewById<View>(R.id.axsHostBottomBar).isVisible = config.botBarVisible
        setWindowFlag(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, config.translucentStatusBar)
        // FLAG_SECURE stops screenshots of the window while the screen asks for it. It is cleared
        // for every other screen.
        setWindowFlag(WindowManager.LayoutParams.FLAG_SECURE, config.secure)
    }

    private fun setWindowFlag(flag: Int, on: Boolean) = if (on) window.addFlags(flag) else window.clearFlags(flag)

    companion object {
        // Intent extra key read in onCreate for the backend base URL.
        const val EXTRA_BASE_URL = "base_url"
    }
}
