/*
 * Runs the change-password screen, where the user types a new password twice. Each keystroke is
 * copied into the view model, whose setters rerun validation. The view model then publishes which
 * requirements pass and whether the form is ready, and the fragment mirrors these on the
 * requirement indicators, the repeat-field error and the save button. Pressing save starts the
 * request. The change-state observer swaps the progress bar and the button, shows an error and
 * clears both fields on failure, and navigates back to account info on success.
 */
package com.belrelia.sdk.ui.content.account.info.password.change

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.belrelia.sdk.core.utils.so
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.template.BaseFragment
import com.belrelia.sdk.ui.base.utils.getViewModel
import com.belrelia.sdk.ui.base.utils.navController
import com.belrelia.sdk.ui.base.utils.observe
import com.belrelia.sdk.ui.base.utils.observeLater
import com.belrelia.sdk.ui.base.utils.ext.addOnTextChangedListener
import com.belrelia.sdk.ui.base.utils.ext.clearText
import com.belrelia.sdk.ui.base.utils.ext.hideKeyboard
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrGone
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrInvisible
import com.belrelia.sdk.ui.content.auth.base.PasswordRequirement
import com.google.android.material.textfield.TextInputLayout

class ChangePasswordFragment : BaseFragment() {

  init {
    configureFragment {
      setLayout(R.layout.axs_account_info_change_password_fragment)
      setTitle(R.string.axs_change_password_title)
      setHomeIcon(R.drawable.axs_ic_toolbar_back)
      setBotBarVisible(false)
    }
  }

  /**
   * Created lazily, so the view model is first obtained in onViewCreated, when the listeners and
   * observers below are attached.
   */
  private val model: ChangePasswordViewModel by lazy {
    getViewModel(ChangePasswordViewModel::class, null)
  }

  /**
   * Hides the keyboard before leaving; if the view is already gone, only the keyboard step is
   * skipped.
   */
  override fun navigateUp() {
    view?.hideKeyboard()
    super.navigateUp()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Touching the scrollable content dismisses the keyboard without consuming the event
    requireView().findViewById<ScrollView>(R.id.axsChangePasswordContent)
      .setOnTouchListener(object : View.OnTouchListener {
        override fun onTouch(view: View, event: MotionEvent): Boolean {
          lifecycleActivity?.hideKeyboard().so(false)
          return false
        }
      })

    // Each text change assigns the model property, whose setter revalidates, which in turn drives
    // the passedRequirements and isFormReady observers below.
    requireView().findViewById<TextInputLayout>(R.id.axsChangePasswordNew)
      .editText?.addOnTextChangedListener {
        model.newPassword = it
      }
    requireView().findViewById<TextInputLayout>(R.id.axsChangePasswordRepeat)
      .editText?.addOnTextChangedListener {
        model.repeatPassword = it
      }

    // The button is enabled only when all five requirements pass, including Match between the two
    // fields.
    model.isFormReady.observe(this) { isReady ->
      requireView().findViewById<Button>(R.id.axsChangePasswordSaveBtn)
        .setEnabled(isReady)
    }
    // While loading, the progress bar shows and the save button is hidden, and the reverse once
    // loading ends.
    model.changeState.observeLater(this) { state ->
      requireView().findViewById<ProgressBar>(R.id.axsChangePasswordSaveProgress)
        .makeVisibleOrInvisible(state.isLoading)
      requireView().findViewById<Button>(R.id.axsChangePasswordSaveBtn)
        .makeVisibleOrInvisible(!state.isLoading)

      // Outside loading, a null payload counts as failure, including when state.data itself is
      // null.
      requireView().findViewById<TextView>(R.id.axsChangePasswordSaveError)
        .makeVisibleOrGone(!state.isLoading && state.data?.data == null)
      // Example: a finished request with error message "m" gives "m"; one with no message gives
      // the generic retry text; loading or success gives null, so nothing is cleared or rewritten.
      val addError = if (!state.isLoading) {
        if (state.data?.data == null) {
          state.data?.error?.message ?: getString(R.string.axs_app_unknown_error_action_retry)
        } else {
          null
        }
      } else null
      // On failure both password fields are emptied so the user must enter them again, and the
      // error text is shown.
      if (addError != null) {
        requireView().findViewById<TextInputLayout>(R.id.axsChangePasswordNew).editText
          ?.clearText()
        requireView().findViewById<TextInputLayout>(R.id.axsChangePasswordRepeat).editText
          ?.clearText()
        requireView().findViewById<TextView>(R.id.axsChangePasswordSaveError).text =
          addError
      }

      // A non-null payload after loading means the change succeeded, so the screen leaves for
      // account info.
      if (!state.isLoading && state.data?.data != null) {
        navController.navigate(R.id.action_axs_change_password_back_to_account_info)
      }
    }

    // isActivated marks each requirement indicator as met or unmet for the current input.
    model.passedRequirements.observe(this) { passedRequirements ->
      requireView().findViewById<TextView>(R.id.axsPasswordRequirementUppercase)
        .also { it.isActivated = passedRequirements.contains(PasswordRequirement.Uppercase) }
      requireView().findViewById<TextView>(R.id.axsPasswordRequirementLowercase)
        .also { it.isActivated = passedRequirements.contains(PasswordRequirement.Lowercase) }
      requireView().findViewById<TextView>(R.id.axsPasswordRequirementNumber)
        .also { it.isActivated = passedRequirements.contains(PasswordRequirement.Number) }
      requireView().findViewById<TextView>(R.id.axsPasswordRequirementLength)
        .also { it.isActivated = passedRequirements.contains(PasswordRequirement.Length) }

      // The mismatch error appears only once both fields hold text; e.g. new "Abc12345" with an
      // empty repeat field fails Match but shows no error.
      val isPasswordsMismatch =
        (!passedRequirements.contains(PasswordRequirement.Match) &&
            model.newPassword.isNotBlank() &&
            model.repeatPassword.isNotBlank())
      requireView().findViewById<TextInputLayout>(R.id.axsChangePasswordRepeat).also {
        it.error = if (isPasswordsMismatch) {
          getString(R.string.axs_password_requirement_error_not_match)
        } else {
          null
        }
      }
    }

    // save() itself returns early unless the form is ready.
    requireView().findViewById<Button>(R.id.axsChangePasswordSaveBtn)
      .setOnClickListener {
        model.save()
      }
  }
}
