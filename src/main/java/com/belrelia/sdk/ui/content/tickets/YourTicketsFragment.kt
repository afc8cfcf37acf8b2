/*
 * Runs the your-tickets screen: construction sets its layout, title, toolbar and bottom bar, and
 * onViewCreated wires an AXSYourTicketsView whose callbacks navigate to sign-in, web pages, order
 * details or transfer details. Order history lives in the activity-scoped AppViewModel. The view
 * requests reloads through the provider it is given, and the fragment pushes each orderHistoryTask
 * update back into the view. Menu items open the terms or privacy pages or sign out.
 */
package com.belrelia.sdk.ui.content.tickets

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.belrelia.sdk.core.utils.so
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.data.InAppBroadcast
import com.belrelia.sdk.ui.base.data.models.AppViewModel
import com.belrelia.sdk.ui.base.template.BaseFragment
import com.belrelia.sdk.ui.base.utils.getNavController
import com.belrelia.sdk.ui.base.utils.getViewModel
import com.belrelia.sdk.ui.base.utils.observe
import com.belrelia.sdk.ui.base.utils.ext.isAXSApp
import com.belrelia.sdk.ui.content.auth.AuthViewModel
import com.belrelia.sdk.ui.content.other.WebPageViewModel
import com.belrelia.sdk.ui.content.tickets.details.OrderDetailsViewModel
import com.belrelia.sdk.ui.content.tickets.details.transferred.TransferDetailsViewModel
import com.belrelia.sdk.ui.template.tickets.AXSYourTicketsView

class YourTicketsFragment : BaseFragment() {

  /**
   * Scoped to this fragment; lazy, so it is first created on menu handling or wherever it is first
   * used.
   */
  private val model: YourTicketsViewModel by lazy { getViewModel(this, YourTicketsViewModel::class, null) }
  /**
   * Scoped to the activity, so order history and cancelAll are shared beyond this screen; the !!
   * throws if first read before the fragment has an activity.
   */
  private val appModel: AppViewModel by lazy { getViewModel(lifecycleActivity!!, AppViewModel::class, null) }

  init {
    configureFragment {
      setLayout(R.layout.axs_tickets_your_tickets_fragment)

      setTitle(R.string.axs_your_tickets_title)
      setToolbarVisible(true)
      setBotBarVisible(true)

      setToolbarElevation(R.dimen.axsToolbarElevationNone)
    }
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      // Passes model::loadTermsUrl as a function reference rather than a URL string, unlike
      // onNavigateToWebPage below, which passes a url directly.
      R.id.axs_menu_your_tickets_terms_conditions -> {
        getNavController(this).navigate(R.id.action_axs_your_tickets_to_web_page, WebPageViewModel(
            getString(R.string.axs_account_about_terms_and_conditions_title),
            true,
            model::loadTermsUrl
        )) so true
      }
      R.id.axs_menu_your_tickets_privacy_policy -> {
        getNavController(this).navigate(R.id.action_axs_your_tickets_to_web_page, WebPageViewModel(
            getString(R.string.axs_account_about_privacy_policy_title),
            true,
            model::loadPrivacyUrl
        )) so true
      }
      // Runs logout, then cancels the shared app tasks, then broadcasts navigation; context!!
      // throws if the fragment is detached.
      R.id.axs_menu_your_tickets_sign_out -> {
        model.logout()
        appModel.cancelAll()
        InAppBroadcast.NavigateToMyAccount.send(context!!)
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    configureFragment {
      // The menu is set only when context is non-null and the app is not AXS; a null context gives
      // no menu.
      if (context?.isAXSApp() == false) {
        setMenu(R.menu.axs_menu_your_tickets)
      }
    }

    // Each setter returns the view so calls chain; show() comes last, after every callback and the
    // reload provider are set.
    requireView()
      .findViewById<AXSYourTicketsView>(R.id.axsYourTicketsView)
      .init(this)
      .showBarcodeOnFail(context?.isAXSApp() == true)
      .onSignedOut {
        // Looks the view up again when the callback fires, so the current authState is passed to
        // sign-in.
        getNavController(this).navigate(R.id.action_axs_your_tickets_to_auth, AuthViewModel(
            AuthViewModel.Mode.SignIn,
            requireView().findViewById<AXSYourTicketsView>(R.id.axsYourTicketsView).authState
        ))
      }
      .onNavigateUp { navigateUp() }
      .onNavigateToWebPage { url ->
        getNavController(this).navigate(R.id.action_axs_your_tickets_to_web_page, WebPageViewModel(url, "", true))
      }
      .onAvailableOrderClicked { order ->
        getNavController(this).navigate(R.id.action_axs_your_tickets_to_order_details, OrderDetailsViewModel(order, requireView().findViewById<AXSYourTicketsView>(R.id.axsYourTicketsView)::notify))
      }
      .onSharedOrderClicked { order ->
        getNavController(this).navigate(R.id.action_axs_your_tickets_to_order_details, OrderDetailsViewModel(order, requireView().findViewById<AXSYourTicketsView>(R.id.axsYourTicketsView)::notify))
      }
      .onTransferredOrderClicked { order, updated, orderInventory, recipient ->
        getNavController(this).navigate(R.id.action_axs_your_tickets_to_transfer_details, TransferDetailsViewModel(
            TransferDetailsViewModel.Mode.Review(updated),
            order,
            orderInventory,
            recipient
        ))
      }
      .setOrderHistoryReloadProvider { force, silent -> appModel.reloadOrderHistory(force, silent) }
      .show()

    // The observer is tied to this fragment; each emission forwards the loading flag and data to
    // the view.
    appModel.orderHistoryTask.observe(this) {
      requireView().findViewById<AXSYourTicketsView>(R.id.axsYourTicketsView).updateOrderHistoryState(it.isLoading, it.data)
    }
  }
}
