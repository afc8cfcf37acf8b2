/*
 * Screen for setting a new password inside the auth flow. Both text fields write into the view
 * model, which publishes the set of PasswordRequirement values that pass and whether the confirm
 * button is enabled; the confirm button calls resetPassword. The loader's state switches between
 * the progress bar and the button. Once a result arrives that is no longer loading, both fields
 * are cleared and either a success banner or an error banner is shown; the success banner's
 * autoHide callback hands the result to the base class. Back and home drop the UpdatePassword
 * requirement and navigate up, unless the requirement is already completed.
 */
package com.belrelia.sdk.ui.content.auth.newpassword

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.belrelia.sdk.core.api.user.auth.AXSSignInError
import com.belrelia.sdk.core.flows.AuthFlow
import com.belrelia.sdk.core.utils.SpannableBuilder
import com.belrelia.sdk.core.utils.so
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.utils.getNavController
import com.belrelia.sdk.ui.base.utils.getViewModel
import com.belrelia.sdk.ui.base.utils.observe
import com.belrelia.sdk.ui.base.utils.observeLater
import com.belrelia.sdk.ui.base.utils.ext.addOnTextChangedListener
import com.belrelia.sdk.ui.base.utils.ext.clearText
import com.belrelia.sdk.ui.base.utils.ext.hideKeyboard
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrInvisible
import com.belrelia.sdk.ui.content.auth.base.BaseAuthFragment
import com.belrelia.sdk.ui.content.auth.base.PasswordRequirement
import com.belrelia.sdk.ui.template.AXSBanner
import com.google.android.material.textfield.TextInputLayout

internal class NewPasswordFragment : BaseAuthFragment() {

    /**
     * Lazy, so the view model is looked up on first use rather than at construction, when the init
     * block below runs.
     */
    private val model: NewPasswordViewModel by lazy { getViewModel(NewPasswordViewModel::class, null) }

    init {
        // Runs at construction, before any lifecycle callback. It sets the layout, a close icon
        // for home, a visible toolbar and a hidden bottom bar.
        configureFragment {
            layout = R.layout.axs_auth_new_password_fragment
            homeIcon = R.drawable.axs_ic_toolbar_close
            toolbarVisible = true
            botBarVisible = false
        }
    }

    /**
     * Passes the finished requirement result to the base class along with the workflow and legal
     * data from the view model. Errors reported there come back through showError.
     */
    private fun processAuthResult(result: AuthFlow.RequirementResult) {
        super.processAuthResult(
            model = model,
            result = result.result,
            flow = model.workflow,
            legalData = model.legals.data,
            onError = ::showError
        )
    }

    /**
     * A non-blank message is shown as an Error banner. A null error or a blank message falls back
     * to a generic Warning string. It uses view!!, so it must only run while the view exists.
     */
    private fun showError(error: AXSSignInError?) {
        view!!.findViewById<AXSBanner>(R.id.axsNewPasswordBanner).reset().autoHide().apply {
            val message = error?.message
            when {
                message != null && message.isNotBlank() -> message(AXSBanner.Type.Error, message)
                else -> message(
                    AXSBanner.Type.Warning,
                    R.string.axs_app_unknown_error_action_close
                )
            }
            show()
        }
    }

    override fun onBackPressed(): Boolean {
        // If the loader already holds a completed result, back is consumed without navigating,
        // leaving the success path to finish through processAuthResult.
        model.loader.data?.let { authResult ->
            if (authResult.requirementCompleted) {
                return true
            }
        }
        // The requirement is removed before navigating, so the workflow no longer contains this
        // step once the screen is left.
        model.workflow.removeRequirement(AuthFlow.Requirement.UpdatePassword)
        // Go back to sign in, else to sign up, else leave the auth flow
        getNavController().navigateUp(R.id.axs_sign_in_fragment)
            .takeIf { it } ?: getNavController().navigateUp(R.id.axs_sign_up_fragment)
            .takeIf { it } ?: getNavController().navigateUp(R.id.axs_auth)
        // Every branch returns true, so back is always reported as handled here.
        return true
    }

    /**
     * Home follows the same rules as back.
     */
    override fun onHomePressed() = onBackPressed()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<LinearLayout>(R.id.axsNewPasswordContentGroup).setOnTouchListener { v, _ ->
            v.hideKeyboard().so(false)
        }
        // The text is restored before the change listeners are attached, so this setText does not
        // write back into the model.
        view.findViewById<TextInputLayout>(R.id.axsNewPasswordPassword).editText?.setText(model.password)
        view.findViewById<TextInputLayout>(R.id.axsNewPasswordConfirmPassword).editText?.setText(model.repeatedPassword)
        view.findViewById<TextInputLayout>(R.id.axsNewPasswordPassword).editText?.addOnTextChangedListener {
            model.password = it
        }
        view.findViewById<TextInputLayout>(R.id.axsNewPasswordConfirmPassword).editText?.addOnTextChangedListener {
            model.repeatedPassword = it
        }
        view.findViewById<Button>(R.id.axsNewPasswordConfirmBtn).setOnClickListener {
            model.resetPassword()
        }
        model.passedRequirements.observe(this@NewPasswordFragment) { reqs ->
            view.findViewById<TextView>(R.id.axsPasswordRequirementUppercase).apply {
                // Each requirement label is activated exactly when its requirement is in the
                // passed set.
                isActivated = reqs.contains(PasswordRequirement.Uppercase)
            }
            view.findViewById<TextView>(R.id.axsPasswordRequirementLowercase).apply {
                isActivated = reqs.contains(PasswordRequirement.Lowercase)
            }
            view.findViewById<TextView>(R.id.axsPasswordRequirementNumber).apply {
                isActivated = reqs.contains(PasswordRequirement.Number)
            }
            view.findViewById<TextView>(R.id.axsPasswordRequirementLength).apply {
                isActivated = reqs.contains(PasswordRequirement.Length)
            }
            // The mismatch error needs both fields non-blank and Match absent. For example, "abc"
            // with an empty confirmation shows no error, while "abc" against "abd" does.
            val error = reqs.contains(PasswordRequirement.Match).not() && model.password.isNotBlank() && model.repeatedPassword.isNotBlank()
            view.findViewById<TextInputLayout>(R.id.axsNewPasswordConfirmPassword).error = when {
                error -> getString(R.string.axs_password_requirement_error_not_match)
                else -> null
            }
        }
        model.resetPasswordEnabled.observe(this@NewPasswordFragment) { isEnabled ->
            view.findViewById<Button>(R.id.axsNewPasswordConfirmBtn).apply { this.isEnabled = isEnabled }
        }
        model.loader.observeLater(this@NewPasswordFragment) { state ->
            view.findViewById<ProgressBar>(R.id.axsNewPasswordProgress).makeVisibleOrInvisible(state.isLoading)
            view.findViewById<Button>(R.id.axsNewPasswordConfirmBtn).makeVisibleOrInvisible(state.isLoading.not())
            // Nothing more happens until there is data and loading has finished.
            val data = state.data ?: return@observeLater
            if (state.isLoading) {
                return@observeLater
            }
            view.findViewById<TextInputLayout>(R.id.axsNewPasswordPassword).editText?.clearText()
            view.findViewById<TextInputLayout>(R.id.axsNewPasswordConfirmPassword).editText?.clearText()
            // On success, processAuthResult is passed to autoHide instead of being called here, so
            // moving on waits for that callback.
            if (data.requirementCompleted) {
                view.findViewById<AXSBanner>(R.id.axsNewPasswordBanner)
                    .reset()
                    .message(
                        type = AXSBanner.Type.Success,
                        message = SpannableBuilder.buildSpannable(
                            context!!,
                            listOf(
                                SpannableBuilder.SpanData(
                                    string = context?.getString(R.string.axs_auth_notification_success_header),
                                    font = R.font.axs_sdk_font_bold
                                ),
                                SpannableBuilder.SpanData(
                                    string = context?.getString(R.string.axs_auth_notification_password_updated_message)
                                )
                            )
                        )
                    )
                    .autoHide {
                        processAuthResult(data)
                    }
                    .show()

            } else {
                // A result that is not completed reports something only when its status is Error.
                // Any other status leaves the screen as it is, with the fields cleared.
                if (data.result.status == AuthFlow.Status.Error) {
                    showError(data.result.error)
                }
            }
        }
    }
}
