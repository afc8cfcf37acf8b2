/*
 * Shows the signed-in user's email, takes a new password typed twice, and saves it through
 * CreatePasswordViewModel. Every edit to either field is pushed into the view model, whose
 * validation feeds two streams back: the list of passed requirements, which highlights each
 * requirement label and drives the mismatch error, and a readiness flag that enables the save
 * button. The save request's state swaps a progress bar with the button, shows an error and
 * empties both fields on failure, and navigates back to account info on success. Without a stored
 * profile the screen leaves at once.
 */
package com.belrelia.sdk.ui.content.account.info.password.create

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.template.BaseFragment
import com.belrelia.sdk.ui.base.utils.lazyViewModel
import com.belrelia.sdk.ui.base.utils.navController
import com.belrelia.sdk.ui.base.utils.observe
import com.belrelia.sdk.ui.base.utils.observeLater
import com.belrelia.sdk.ui.base.utils.ext.addOnTextChangedListener
import com.belrelia.sdk.ui.base.utils.ext.clearText
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrGone
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrInvisible
import com.belrelia.sdk.ui.base.utils.ext.setText
import com.belrelia.sdk.ui.content.auth.base.PasswordRequirement
import com.google.android.material.textfield.TextInputLayout

class CreatePasswordFragment : BaseFragment() {

    private val model: CreatePasswordViewModel by lazyViewModel()

    /**
     * Layout, title, back icon and hidden bottom bar are registered at construction, before any
     * view exists.
     */
    init {
        configureFragment {
            setLayout(R.layout.axs_account_info_create_password_fragment)
            setTitle(R.string.axs_create_password_title)
            setHomeIcon(R.drawable.axs_ic_toolbar_back)
            setBotBarVisible(false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The profile is read only once by the view model, so if it is missing nothing below is
        // wired and the user is sent back to the account screen.
        if (model.user == null) {
            navController.navigate(R.id.action_axs_global_back_to_my_account)
            return
        }

        // The non-null assertion holds because user is a read-only property that was already
        // checked above.
        requireView().findViewById<TextInputLayout>(R.id.axsCreatePasswordEmail).setText(model.user!!.email)
        // Each keystroke goes through the view model's setter, which reruns validation.
        requireView().findViewById<TextInputLayout>(R.id.axsCreatePasswordPassword).editText?.addOnTextChangedListener {
            model.newPassword = it
        }
        requireView().findViewById<TextInputLayout>(R.id.axsCreatePasswordRepeat).editText?.addOnTextChangedListener {
            model.repeatPassword = it
        }

        model.isFormReady.observe(this) {
            requireView().findViewById<Button>(R.id.axsCreatePasswordSaveBtn).isEnabled = it
        }
        model.createState.observeLater(this) {
            // The progress bar and the save button take turns, so exactly one of them is visible
            // depending on isLoading.
            requireView().findViewById<ProgressBar>(R.id.axsCreatePasswordSaveProgress).makeVisibleOrInvisible(it.isLoading)
            requireView().findViewById<Button>(R.id.axsCreatePasswordSaveBtn).makeVisibleOrInvisible(!it.isLoading)
            // A finished response whose inner data is null counts as a failure, and so does a
            // missing response.
            requireView().findViewById<TextView>(R.id.axsCreatePasswordSaveError).makeVisibleOrGone(!it.isLoading && it.data?.data == null)

            if (!it.isLoading && it.data?.data == null) {
                requireView().findViewById<TextInputLayout>(R.id.axsCreatePasswordPassword).editText?.clearText()
                requireView().findViewById<TextInputLayout>(R.id.axsCreatePasswordRepeat).editText?.clearText()
            }

            if (!it.isLoading && it.data?.data != null) {
                navController.navigate(R.id.action_axs_create_password_back_to_account_info)
            }
        }
        model.passedRequirements.observe(this) { passedPasswordRequirements ->
            requireView().findViewById<TextView>(R.id.axsPasswordRequirementUppercase).isActivated = passedPasswordRequirements.contains(
                PasswordRequirement.Uppercase
            )
            requireView().findViewById<TextView>(R.id.axsPasswordRequirementLowercase).isActivated = passedPasswordRequirements.contains(
                PasswordRequirement.Lowercase
            )
            requireView().findViewById<TextView>(R.id.axsPasswordRequirementNumber).isActivated = passedPasswordRequirements.contains(
                PasswordRequirement.Number
            )
            requireView().findViewById<TextView>(R.id.axsPasswordRequirementLength).isActivated = passedPasswordRequirements.contains(
                PasswordRequirement.Length
            )

            // No mismatch error while the passwords match or either field is still blank
            val passwordsNotMatching = passedPasswordRequirements.contains(PasswordRequirement.Match) || model.newPassword.isBlank() || model.repeatPassword.isBlank()
            // Example: new password "Abc12345" and repeat "Abc12346" are both non-blank and Match
            // is absent, so the mismatch message appears; while the repeat field is still empty it
            // stays hidden.
            requireView().findViewById<TextInputLayout>(R.id.axsCreatePasswordRepeat).error =
                if (passwordsNotMatching) null else getString(R.string.axs_password_requirement_error_not_match)
        }
        // save() returns without sending a request unless every requirement passed, so this
        // listener needs no check of its own.
        requireView().findViewById<Button>(R.id.axsCreatePasswordSaveBtn).setOnClickListener { model.save() }
    }
}
