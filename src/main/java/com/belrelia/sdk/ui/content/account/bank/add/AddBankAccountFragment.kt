/*
 * Screen for adding a bank account: it collects an account type, a US state and eight text fields
 * into the view model's live data, and submits them through the view model's addAccount.
 * onViewCreated parses the state list from a string array, fills both spinners through the generic
 * setup helper, and binds each text layout to its live data with validation messages. The Add
 * button is enabled from the form's ready flag. The loader observer swaps the button for a
 * progress bar while loading, then navigates away on success or shows an error text on failure.
 */
package com.belrelia.sdk.ui.content.account.bank.add

import android.animation.LayoutTransition
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.belrelia.sdk.core.user.bank.UserBankAccount
import com.belrelia.sdk.core.utils.so
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.utils.getNavController
import com.belrelia.sdk.ui.base.utils.getViewModel
import com.belrelia.sdk.ui.base.utils.observe
import com.belrelia.sdk.ui.base.utils.observeLater
import com.belrelia.sdk.ui.base.utils.ext.bind
import com.belrelia.sdk.ui.base.utils.ext.enableLayoutTransition
import com.belrelia.sdk.ui.base.utils.ext.hideKeyboard
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrGone
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrInvisible
import com.belrelia.sdk.ui.base.utils.ext.registerRequestFocusOnError
import com.belrelia.sdk.ui.base.utils.ext.setOnCompoundDrawableClickListener
import com.belrelia.sdk.ui.base.utils.widgets.ExtendSpinner
import com.belrelia.sdk.ui.content.account.Account
import com.belrelia.sdk.ui.content.account.bank.template.BankAccountBaseFragment
import com.google.android.material.textfield.TextInputLayout

class AddBankAccountFragment : BankAccountBaseFragment() {

    /**
     * Splits the raw entry on "|": the first part becomes code and the second becomes state, so
     * "X|Y" gives code "X" and state "Y". An entry without "|" throws IndexOutOfBoundsException at
     * it[1], and any parts after the second are ignored.
     */
    class State(raw: String) {
        val code: String
        val state: String

        init {
            raw.split("|").let {
                code = it[0]
                state = it[1]
            }
        }
    }

    /**
     * Because the model is lazy, it is created on first use, and that first use happens inside
     * onViewCreated.
     */
    private val model: AddBankAccountViewModel by lazy { getViewModel(AddBankAccountViewModel::class, null) }

    /**
     * Assigned in onViewCreated; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var bankAccountTypes: List<UserBankAccount.Type>

    private lateinit var states: List<State>

    /**
     * Runs in the constructor, so the layout, title, back icon and hidden bottom bar are
     * configured before the view is created.
     */
    init {
        configureFragment {
            setLayout(R.layout.axs_account_bank_add_account_fragment)

            setTitle(R.string.axs_add_bank_account_title)
            setHomeIcon(R.drawable.axs_ic_toolbar_back)

            setBotBarVisible(false)
        }
    }

    /**
     * Shared spinner wiring: titleProvider labels both the selected view and the dropdown rows,
     * isSelectedProvider chooses the checkmark, onSelected receives each change, and
     * defaultSelection picks the initial item.
     */
    private fun <T> setup(
        spinner: ExtendSpinner,
        list: List<T>,
        titleProvider: (T) -> String,
        isSelectedProvider: (T) -> Boolean,
        defaultSelection: Int,
        onSelected: (T) -> Unit
    ) {
        spinner.setUpSpinner(
            list,
            null,
            R.layout.axs_template_spinner_list_item_selected,
            { item: T ->
                findViewById<TextView>(R.id.axsListItemSelectedTitle).apply {
                    text = titleProvider(item)
                }
            },
            R.layout.axs_template_spinner_list_item_dropdown,
            { item: T ->

                containerView
                    .findViewById<TextView>(R.id.axsListItemDropdownTitle)
                    .text = titleProvider(item)

                // Puts the checkmark in the end drawable slot when the row matches the model's
                // current value. A 0 resource clears that slot, so a rebound row loses a stale
                // mark.
                containerView
                    .findViewById<TextView>(R.id.axsListItemDropdownTitle)
                    .setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        0,
                        if (isSelectedProvider(item)) {
                            R.drawable.axs_ic_checkmark
                        } else {
                            0
                        },
                        0
                    )
            }
        )

        // The listener is typed Any, and the unchecked cast to T holds because the spinner was
        // populated with this same list of T.
        spinner.setOnSelectionChangedListener { item: Any, _: ExtendSpinner ->
            @Suppress("UNCHECKED_CAST")
            onSelected(item as T)
        }

        // A negative index falls back to the first item; for example, indexOf returning -1 for an
        // unset model value selects index 0.
        spinner.setSelection(if (defaultSelection < 0) 0 else defaultSelection)
    }

    override fun navigateUp() {
        view?.hideKeyboard()
        super.navigateUp()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Animates size changes of the content root, for example when the error text switches
        // between visible and gone.
        requireView().findViewById<LinearLayout>(R.id.axsAddBankAccountContentRoot).enableLayoutTransition(LayoutTransition.CHANGING)

        requireView().findViewById<ScrollView>(R.id.axsAddBankAccountContentGroup).setOnTouchListener { v, _ ->
            v.hideKeyboard() so false
        }

        states = resources.getStringArray(R.array.axs_us_states).map { State(it) }

        // Sorting by the constant name orders the types alphabetically by name, not by their
        // declaration order.
        bankAccountTypes = UserBankAccount.Type.values().asList().sortedBy { it.name }

        val accountTypesSpinner = requireView().findViewById<ExtendSpinner>(R.id.axsAddBankAccountAccountType)

        setup(
            spinner = accountTypesSpinner,
            list = bankAccountTypes,
            titleProvider = { type: UserBankAccount.Type ->
                type.format()
            },
            isSelectedProvider = { type: UserBankAccount.Type ->
                type == model.accountType.value
            },
            defaultSelection = bankAccountTypes.indexOf(model.accountType.value),
            onSelected = { type: UserBankAccount.Type ->
                model.accountType.value = type
            }
        )

        val stateSpinner = requireView().findViewById<ExtendSpinner>(R.id.axsAddBankAccountAccountState)

        setup(
            spinner = stateSpinner,
            list = states,
            titleProvider = { item: State ->
                item.state
            },
            isSelectedProvider = { item: State ->
                item.code == model.state.value
            },
            defaultSelection = states.indexOfFirst { it.code == model.state.value },
            onSelected = { item: State ->
                model.state.value = item.code
            }
        )

        // Pairs each field's live data with its layout. onEach returns the same list, and its
        // layout order is reused below for focus-on-error.
        val inputFields = listOf(
            model.firstName to requireView().findViewById<TextInputLayout>(R.id.axsAddBankAccountFirstName),
            model.lastName to requireView().findViewById<TextInputLayout>(R.id.axsAddBankAccountLastName),
            model.routingNumber to requireView().findViewById<TextInputLayout>(R.id.axsAddBankAccountRoutingNumber),
            model.accountNumber to requireView().findViewById<TextInputLayout>(R.id.axsAddBankAccountAccountNumber),
            model.address1 to requireView().findViewById<TextInputLayout>(R.id.axsAddBankAccountAddress1),
            model.address2 to requireView().findViewById<TextInputLayout>(R.id.axsAddBankAccountAddress2),
            model.city to requireView().findViewById<TextInputLayout>(R.id.axsAddBankAccountCity),
            model.zipCode to requireView().findViewById<TextInputLayout>(R.id.axsAddBankAccountZipCode)
        ).onEach { (liveData, view) ->
            // Maps the form's validation error codes to messages
            liveData.bind(this, view) { validationError: Int ->
                when (validationError) {
                    // Code 1 means an empty field, code 2 an exact length of 9, code 3 a length
                    // between 4 and 17, and code 4 an invalid zip code; any other code yields
                    // null.
                    1 ->
                        getString(R.string.axs_shared_account_field_validation_error_empty)
                    2 ->
                        getString(R.string.axs_add_bank_account_validation_error_field_length, 9)
                    3 ->
                        getString(R.string.axs_add_bank_account_validation_error_field_length_interval, 4, 17)
                    4 ->
                        getString(R.string.axs_shared_account_add_field_validation_error_zip_code)

                    else -> null
                }
            }
        }

        // One handler serves the compound-drawable taps on both the routing and account number
        // fields, and it opens the help screen.
        val openAccountHelp = { _: TextView, _: Drawable ->
            getNavController().navigate(R.id.action_axs_add_bank_account_to_bank_account_help)
        }

        requireView().findViewById<TextInputLayout>(R.id.axsAddBankAccountRoutingNumber)
            .editText?.setOnCompoundDrawableClickListener(onClick = openAccountHelp)

        requireView().findViewById<TextInputLayout>(R.id.axsAddBankAccountAccountNumber)
            .editText?.setOnCompoundDrawableClickListener(onClick = openAccountHelp)

        requireView().findViewById<Button>(R.id.axsAddBankAccountAddBtn).setOnClickListener {
            model.addAccount()
        }

        // Keeps the Add button disabled until the form reports that it is ready.
        model.inputForm.ready.observe(this) { ready ->
            requireView().findViewById<Button>(R.id.axsAddBankAccountAddBtn).isEnabled = ready
        }

        // Hands over the layouts in inputFields order together with the scroll view, so the error
        // handling can focus a field and scroll within that container.
        model.inputForm.registerRequestFocusOnError(
            this,
            inputFields.map { it.second },
            requireView().findViewById(R.id.axsAddBankAccountContentGroup)
        )

        // While loading, the button becomes invisible rather than gone, and the progress bar takes
        // its place. The error text shows only after loading has ended with an Error.
        model.loader.observeLater(this) { state ->
            requireView().findViewById<Button>(R.id.axsAddBankAccountAddBtn).makeVisibleOrInvisible(!state.isLoading)

            requireView().findViewById<ProgressBar>(R.id.axsAddBankAccountAddProgress)
                .makeVisibleOrInvisible(state.isLoading)

            requireView().findViewById<TextView>(R.id.axsAddBankAccountError)
                .makeVisibleOrGone(!state.isLoading && state.data is Account.SimpleResponse.Error)

            // Responds only once loading has finished; data that is neither Success nor Error does
            // nothing.
            if (!state.isLoading) {
                when (val data = state.data) {
                    is Account.SimpleResponse.Success -> {
                        getNavController().navigate(R.id.action_axs_add_bank_account_back_to_sales_balance)
                    }

                    is Account.SimpleResponse.Error -> {
                        // A null message falls back to the generic retry string.
                        requireView().findViewById<TextView>(R.id.axsAddBankAccountError).text =
                            data.message ?: getString(R.string.axs_app_unknown_error_action_retry)
                    }
                }
            }
        }
    }
}
