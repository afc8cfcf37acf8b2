/*
 * Renders the account screen from the state held by MyAccountViewModel and routes taps to other
 * screens or to model actions. Click listeners are attached once when the view is created. Three
 * observers then redraw the screen: one for the banner notification, one for the biometrics switch
 * and one for the account data. The lifecycle callbacks clear the notification on pause and
 * refresh auth state on resume. Every view is looked up again by id through requireView(), so the
 * observers must only run while the view exists.
 */
package com.belrelia.sdk.ui.content.account

import android.animation.LayoutTransition
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import com.belrelia.sdk.core.utils.SpannableBuilder
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.template.BaseFragment
import com.belrelia.sdk.ui.base.utils.getNavController
import com.belrelia.sdk.ui.base.utils.lazyViewModel
import com.belrelia.sdk.ui.base.utils.observe
import com.belrelia.sdk.ui.base.utils.ext.enableLayoutTransition
import com.belrelia.sdk.ui.base.utils.ext.getRegion
import com.belrelia.sdk.ui.base.utils.ext.isAXSApp
import com.belrelia.sdk.ui.base.utils.ext.launchInBrowser
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrGone
import com.belrelia.sdk.ui.base.utils.widgets.ShimmerView
import com.belrelia.sdk.ui.content.account.bank.SalesBalanceViewModel
import com.belrelia.sdk.ui.content.account.bank.balances.SalesBalancesListViewModel
import com.belrelia.sdk.ui.content.account.customize.CustomizeViewModel
import com.belrelia.sdk.ui.content.auth.AuthViewModel
import com.belrelia.sdk.ui.template.AXSBanner

internal class MyAccountFragment: BaseFragment() {

  /**
   * Created lazily on first access and shared by the lifecycle callbacks, the click listeners and
   * the observers below.
   */
  private val model by lazyViewModel<MyAccountViewModel>()

  init {
    // Runs at construction, ahead of every lifecycle callback in this class.
    configureFragment {
      toolbarVisible = false
      layout = R.layout.axs_account_my_account_fragment
    }
  }

  override fun onPause() {
    super.onPause()
    // Drops any pending notification whenever the screen leaves the foreground.
    model.clearNotification()
  }

  override fun onResume() {
    super.onResume()
    // Runs on every return to the foreground, including coming back from the sign-in and sign-up
    // screens opened below.
    model.invalidateAuthState()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)



    // Enable animation for the root view
    requireView().findViewById<LinearLayout>(R.id.axsMyAccountContentGroupRoot).apply {
      // CHANGING animates size changes of the children, and the makeVisibleOrGone calls in the
      // data observer cause many such changes.
      enableLayoutTransition(LayoutTransition.CHANGING)
    }

    // In the AXS app the result comes from isCustomizationSupported(). Otherwise, or when there is
    // no context, it is the negation of isSpecialThemeCustomized(). For example, outside the AXS
    // app with a customized special theme the result is false, so the label reads as the view-id
    // string.
    val showCustomize = context?.isAXSApp()?.let {
      if (it) {
        model.isCustomizationSupported()
      } else {
        !model.isSpecialThemeCustomized()
      }
    } ?: !model.isSpecialThemeCustomized()
    // Only the label text depends on showCustomize. The click handler attached to the customize
    // row later is the same in both cases.
    requireView().findViewById<TextView>(R.id.axsMyAccountCustomizeLabel).text =
      getString(if (showCustomize) R.string.axs_my_account_customize else R.string.axs_my_account_view_id)
    requireView().findViewById<TextView>(R.id.axsMyAccountInfo).setOnClickListener {
      getNavController(this@MyAccountFragment).navigate(R.id.action_axs_my_account_to_account_info)
    }
    requireView().findViewById<TextView>(R.id.axsMyAccountOrderHistory).setOnClickListener {
      getNavController(this@MyAccountFragment).navigate(R.id.action_axs_my_account_to_order_history)
    }
    requireView().findViewById<TextView>(R.id.axsMyAccountSupport).setOnClickListener {
      // helpUrl is read on each tap, not captured when the listener is attached.
      context?.launchInBrowser(Uri.parse(model.helpUrl))
    }
    requireView().findViewById<TextView>(R.id.axsMyAccountAbout).setOnClickListener {
      getNavController(this@MyAccountFragment).navigate(R.id.action_axs_my_account_to_account_about)
    }


    requireView().findViewById<Button>(R.id.axsMyAccountSignInBtn).setOnClickListener {
      // The auth screen receives its mode together with the model's current authState as a
      // navigation argument.
      getNavController(this).navigate(R.id.action_axs_my_account_to_auth, AuthViewModel(AuthViewModel.Mode.SignIn, model.authState))
    }

    requireView().findViewById<Button>(R.id.axsMyAccountSignUpBtn).setOnClickListener {
      getNavController(this).navigate(R.id.action_axs_my_account_to_auth, AuthViewModel(AuthViewModel.Mode.SignUp, model.authState))
    }

    requireView().findViewById<LinearLayout>(R.id.axsMyAccountCustomize).setOnClickListener {
      // Taps do nothing until the data has loaded with user data.
      model.data.data?.userData?.let { userData ->
        getNavController(this).navigate(R.id.action_axs_my_account_to_customize, CustomizeViewModel(userData))
      }
    }

    // Computed once here and reused by the data observer when it decides whether to show the
    // settings label.
    val appearanceVisible = context?.isAXSApp() == true
    makeVisibleOrGone(
      requireView().findViewById<TextView>(R.id.axsMyAccountAppearance),
      appearanceVisible
    )
    requireView().findViewById<TextView>(R.id.axsMyAccountAppearance).setOnClickListener {
      getNavController(this).navigate(R.id.action_axs_my_account_to_appearance)
    }

    // The switch toggles itself on tap, and the bioAuthEnabled observer also writes isChecked. The
    // displayed state is therefore whatever the model last emitted after this call.
    requireView().findViewById<SwitchCompat>(R.id.axsMyAccountBiometrics).setOnClickListener {
      model.changeBioAuthEnabledState(this)
    }

    observe(model.notificationData, this) {
      // Cleared first because each case sets a different mix of button, icon, auto-hide and click
      // handler.
      requireView().findViewById<AXSBanner>(R.id.axsMyAccountBanner).reset()

      when (it) {
        Account.Notification.PasswordUpdated -> {
          val datas = arrayOf(
            SpannableBuilder.SpanData(context?.getString(R.string.axs_auth_notification_success_header), R.font.axs_sdk_font_bold),
            SpannableBuilder.SpanData(context?.getString(R.string.axs_auth_notification_password_updated_message))
          )
          requireView().findViewById<AXSBanner>(R.id.axsMyAccountBanner)
            .message(AXSBanner.Type.Success, SpannableBuilder.buildSpannable(context!!, datas.toList()))
            .icon(R.drawable.axs_ic_toolbar_close)
            .onClick {
              // Closing clears the notification in the model rather than hiding the banner
              // directly.
              model.clearNotification()
            }
            .show()
        }

        Account.Notification.LoggedOut -> {
          requireView().findViewById<AXSBanner>(R.id.axsMyAccountBanner)
            .message(AXSBanner.Type.Info, R.string.axs_my_account_sing_out_info_text)
            .autoHide()
            .onClick(null)
            .show()
        }

        // The refresh button retries the balance load, while a tap elsewhere on the banner only
        // hides it.
        Account.Notification.LoadBalancesError -> {
          requireView().findViewById<AXSBanner>(R.id.axsMyAccountBanner)
            .button(R.string.axs_my_account_balance_warning_refresh) { model.reloadBalance() }
            .message(AXSBanner.Type.Warning, R.string.axs_shared_account_balance_warning_text)
            .onClick { banner ->
              banner.hide()
            }
            .show()
        }

        else -> {
          // Any other value hides the banner.
          requireView().findViewById<AXSBanner>(R.id.axsMyAccountBanner).hide()
        }
      }
    }

    observe(model.bioAuthEnabled, this) {
      requireView().findViewById<SwitchCompat>(R.id.axsMyAccountBiometrics).isChecked = it
    }


    observe(model.data, this) {
      val partialViewData = it.data

      // When there is no data yet, the whole content group is hidden and nothing below runs.
      makeVisibleOrGone(requireView().findViewById<NestedScrollView>(R.id.axsMyAccountContentGroup), partialViewData != null)

      partialViewData?.let { data ->
        val userData = data.userData
        // This is false when userData is null, so an authorized user without user data gets the
        // no-linked-users header.
        val fsUsersAuthorized = userData?.linkedUsers?.isNotEmpty() == true
        val allowedFsUsersExist = model.allowedFSUsers.isNotEmpty()

        // Headers
        makeVisibleOrGone(requireView().findViewById<LinearLayout>(R.id.axsMyAccountUnauthorizedHeader), !data.authorized)
        // Exactly one header is visible. Unauthorized shows the first header; authorized shows one
        // of the other two depending on linked users.
        makeVisibleOrGone(requireView().findViewById<ConstraintLayout>(R.id.axsMyAccountAuthorizedHeader), data.authorized && fsUsersAuthorized)
        makeVisibleOrGone(requireView().findViewById<LinearLayout>(R.id.axsMyAccountNoFsAuthorizedHeader), data.authorized && !fsUsersAuthorized)

        // Info
        requireView().findViewById<TextView>(R.id.axsMyAccountInfo).isEnabled = data.authorized

        // BioAuth
        val bioAuthEnabled = data.authorized && model.isBioAuthSupported()
        makeVisibleOrGone(requireView().findViewById<SwitchCompat>(R.id.axsMyAccountBiometrics), bioAuthEnabled)

        // Settings
        makeVisibleOrGone(requireView().findViewById<TextView>(R.id.axsMyAccountAppSettingsLabel), appearanceVisible || bioAuthEnabled)

        // Order History
        requireView().findViewById<TextView>(R.id.axsMyAccountOrderHistory).isEnabled = data.authorized

        // Sales Balance
        makeVisibleOrGone(requireView().findViewById<LinearLayout>(R.id.axsMyAccountSalesBalance), data.authorized)

        // User fields are written only in this case, so otherwise the views keep their previous
        // text and images.
        if (data.authorized && userData != null) {
          requireView().findViewById<TextView>(R.id.axsMyAccountUserName).text = getString(
            R.string.axs_my_account_user_name_format,
            userData.firstName
          )

          requireView().findViewById<ImageView>(R.id.axsMyAccountProfileIcon).setImageBitmap(userData.image)
          requireView().findViewById<ImageView>(R.id.axsMyAccountNoFsProfileIcon).setImageBitmap(userData.image)

          requireView().findViewById<TextView>(R.id.axsMyAccountNoFsProfileName).text = getString(
            R.string.axs_my_account_user_name_format,
            userData.firstName
          )
          requireView().findViewById<TextView>(R.id.axsMyAccountNoFsProfileEmail).text = userData.email

          // With no allowed users, the row is disabled and the balance shimmer is hidden.
          requireView().findViewById<LinearLayout>(R.id.axsMyAccountSalesBalance).isEnabled = allowedFsUsersExist
          makeVisibleOrGone(requireView().findViewById<ShimmerView>(R.id.axsMyAccountBalanceRoot), allowedFsUsersExist)
          if (allowedFsUsersExist) {
            requireView().findViewById<ShimmerView>(R.id.axsMyAccountBalanceRoot).setEffectEnabled(it.isLoading)

            // With 3 linked users this gives the multiple-balances string formatted with 3. With
            // one linked user and a balance, it gives the amount formatted in the currency of that
            // balance's user's region. Otherwise it is null.
            val balanceText = when {
              userData.linkedUsers.size > 1 -> {
                getString(R.string.axs_my_account_multiple_sales_balance, userData.linkedUsers.size)
              }
              userData.balance != null -> {
                val balance = userData.balance
                balance.user.getRegion().getCurrencyFormat().format(balance.balance)
              }
              else -> {
                null
              }
            }
            requireView().findViewById<TextView>(R.id.axsMyAccountSalesBalanceValue).text = balanceText
            // The value stays visible while loading even when the text is null, so the shimmer has
            // a view to animate.
            makeVisibleOrGone(
              requireView().findViewById<TextView>(R.id.axsMyAccountSalesBalanceValue),
              balanceText != null || it.isLoading
            )

            // The listener is replaced on every emission. The allowed users are read at tap time:
            // one user opens that user's balance, several open the list, and none does nothing.
            requireView().findViewById<LinearLayout>(R.id.axsMyAccountSalesBalance).setOnClickListener {
              val allowedUsers = model.allowedFSUsers
              if (allowedUsers.size == 1) {
                getNavController(this).navigate(
                  R.id.action_axs_my_account_to_sales_balance,
                  SalesBalanceViewModel(allowedUsers[0])
                )
              } else if (allowedUsers.size > 1) {
                getNavController(this).navigate(
                  R.id.action_axs_my_account_to_sales_balances_list,
                  SalesBalancesListViewModel(allowedUsers)
                )
              }
            }
          }
        }
      }
    }
  }
}
