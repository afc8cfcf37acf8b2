/*
 * Shows the signed-in user's account details, an editable zip code, the Facebook link state and a
 * save action, wiring each to AccountInfoViewModel. Observers registered in onViewCreated push the
 * model's values into views: userAccount fills the name fields, fbState drives the Facebook
 * button, inputForm.modified enables saving and saveState toggles progress and error. User actions
 * flow back the other way: sign out, Facebook connect or disconnect, and save each call into the
 * model. Every view is looked up through requireView(), so the observers and listeners must only
 * run while the view exists. Sign out and a null account both navigate back to the my-account
 * screen.
 */
package com.belrelia.sdk.ui.content.account.info

import android.animation.LayoutTransition
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.belrelia.sdk.core.utils.so
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.R.id.*
import com.belrelia.sdk.ui.base.data.models.AppViewModel
import com.belrelia.sdk.ui.base.template.BaseFragment
import com.belrelia.sdk.ui.base.utils.getNavController
import com.belrelia.sdk.ui.base.utils.getViewModel
import com.belrelia.sdk.ui.base.utils.observe
import com.belrelia.sdk.ui.base.utils.observeLater
import com.belrelia.sdk.ui.base.utils.ext.bind
import com.belrelia.sdk.ui.base.utils.ext.enableLayoutTransition
import com.belrelia.sdk.ui.base.utils.ext.hideKeyboard
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrGone
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrInvisible
import com.belrelia.sdk.ui.base.utils.ext.setText
import com.belrelia.sdk.ui.base.utils.ext.toast
import com.belrelia.sdk.ui.content.account.Account
import com.belrelia.sdk.ui.content.account.MyAccountViewModel
import com.belrelia.sdk.ui.content.account.info.password.create.CreatePasswordViewModel
import com.belrelia.sdk.ui.template.social.FacebookDialog
import com.google.android.material.textfield.TextInputLayout

internal class AccountInfoFragment : BaseFragment() {

    internal val model by lazy { getViewModel(AccountInfoViewModel::class) }
    /**
     * Scoped to the hosting activity rather than this fragment, and created lazily, so
     * lifecycleActivity is first read on sign out; the !! throws if the fragment is detached then.
     */
    private val appModel by lazy { lifecycleActivity!!.getViewModel(AppViewModel::class) }

    init {
        configureFragment {
            setTitle(R.string.axs_account_info_title)
            setHomeIcon(R.drawable.axs_ic_toolbar_back)
            setMenu(R.menu.axs_menu_account_info)
            setLayout(R.layout.axs_account_info_fragment)
            setBotBarVisible(false)
        }
    }

    override fun navigateUp() {
        // The keyboard is hidden before navigating so it does not stay open over the previous
        // screen.
        view?.let { it.hideKeyboard() }
        super.navigateUp()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Sign out runs in order: end the session, cancel the app model's pending work, then
        // return to my account with a fresh MyAccountViewModel carrying the LoggedOut
        // notification; returning true consumes the menu event.
        return if (item.itemId == axs_menu_account_info_sign_out) {
            model.logout()
            appModel.cancelAll()
            getNavController(this).navigate(
                action_axs_global_back_to_my_account,
                MyAccountViewModel().apply { notify(Account.Notification.LoggedOut) }
            )
            true
        } else
            super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // animate layout changes of the content group
        requireView().findViewById<LinearLayout>(axsAccountContentGroup).run {
            // CHANGING animates size changes inside the group, such as the save error text
            // appearing or disappearing.
            enableLayoutTransition(
                LayoutTransition.CHANGING
            )
        }

        // touch anywhere in the content hides the keyboard
        requireView().findViewById<LinearLayout>(axsAccountContentGroup).setOnTouchListener { _, _ ->
            lifecycleActivity?.let {
                it.hideKeyboard()
            }.so(false)
        }

        observe(model.userAccount, this) { info ->
            if (info == null) {
                getNavController(this).navigate(action_axs_global_back_to_my_account)
                return@observe
            }

            requireView().findViewById<TextInputLayout>(axsAccountInfoFirstName).setText(info.firstName)
            requireView().findViewById<TextInputLayout>(axsAccountInfoLastName).setText(info.lastName)
            requireView().findViewById<TextInputLayout>(axsAccountInfoEmail).setText(info.email)
        }

        // The trailing lambda supplies the zip code validation error string for this binding.
        bind(
            model.zipCode,
            this,
            requireView().findViewById(axsAccountInfoZipCode)
        ){ getString(R.string.axs_shared_account_add_field_validation_error_zip_code) }

        // change password
        requireView().findViewById<TextView>(axsAccountInfoChangePassword).setOnClickListener {
            getNavController(this).navigate(action_axs_account_info_to_change_password)
        }

        // connect facebook button
        requireView().findViewById<TextView>(axsAccountInfoFacebookBtn).setOnClickListener {
            when (model.fbState.value) {
                AccountInfoViewModel.FBState.Connected ->
                    if (model.userAccount.value!!.isNative) {
                        model.disconnectFacebook()
                    } else {
                        // open password creation with disconnect as its callback
                        getNavController(this).navigate(
                            action_axs_account_info_to_create_password,
                            CreatePasswordViewModel(model::disconnectFacebook)
                        )
                    }
                AccountInfoViewModel.FBState.Disconnected ->
                    FacebookDialog().show(childFragmentManager) { _, result ->
                        if (result != null)
                            model.connectFacebook(result.userId)
                        else
                            lifecycleActivity.toast(R.string.axs_app_unknown_error_action_retry)
                    }
                else -> {}
            }
        }
        // Only Connected shows the disconnect label; every other state shows connect. Processing
        // also shows the spinner and disables the button.
        observe(model.fbState, this) { status ->
            requireView().findViewById<TextView>(axsAccountInfoFacebookBtn).setText(
                if (status == AccountInfoViewModel.FBState.Connected) {
                    R.string.axs_account_info_disconnect_fb
                } else {
                    R.string.axs_account_info_connect_fb
                }
            )
            requireView().findViewById<ProgressBar>(axsAccountInfoFacebookProgress)
                .makeVisibleOrGone(status == AccountInfoViewModel.FBState.Processing)
            requireView().findViewById<TextView>(axsAccountInfoFacebookBtn).isEnabled =
                status != AccountInfoViewModel.FBState.Processing
        }

        // save button
        observe(model.inputForm.modified, this) {
            // Save stays disabled until the form reports a modification.
            requireView().findViewById<Button>(axsAccountInfoSaveBtn).isEnabled = it
        }
        // While loading, the spinner shows and the button turns invisible rather than gone,
        // keeping its space. The error shows only when not loading and data is not true, so
        // isLoading=false with data=null or false shows it.
        observeLater(model.saveState, this) { state ->
            requireView().findViewById<ProgressBar>(axsAccountInfoSaveProgress)
                .makeVisibleOrInvisible(state.isLoading)
            requireView().findViewById<Button>(axsAccountInfoSaveBtn)
                .makeVisibleOrInvisible(!state.isLoading)
            requireView().findViewById<TextView>(axsAccountInfoSaveError)
                .makeVisibleOrGone(!state.isLoading && state.data != true)
        }
        requireView().findViewById<Button>(axsAccountInfoSaveBtn).setOnClickListener {
            // Focus is cleared first so the zip field leaves editing before model.save() runs.
            requireView().findViewById<TextInputLayout>(axsAccountInfoZipCode).clearFocus()
            model.save()
        }
    }
}
