/*
 * Runs the screen for adding a payment card with its billing address, backed by
 * AddCreditCardViewModel. onViewCreated binds each text field to its model field, wires the
 * expiration date picker and the save button, and starts observers. When the countries load
 * finishes with data, setupCountries builds the country spinner, and setupStates then rebuilds or
 * hides the state spinner for the chosen country. Spinner and date choices are written back to the
 * model, and the views are restored from those model values when rebuilt. The add-card result is
 * observed: success navigates back to card selection, and an error shows a banner.
 */
package com.belrelia.sdk.ui.content.tickets.sell.cards.add

import android.animation.LayoutTransition
import android.os.Bundle
import android.view.View
import com.belrelia.sdk.core.models.AXSCountry
import com.belrelia.sdk.core.models.AXSState
import com.belrelia.sdk.core.utils.so
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.template.BaseFragment
import com.belrelia.sdk.ui.base.utils.getViewModel
import com.belrelia.sdk.ui.base.utils.navController
import com.belrelia.sdk.ui.base.utils.observe
import com.belrelia.sdk.ui.base.utils.adapters.SimpleViewHolder
import com.belrelia.sdk.ui.base.utils.ext.bind
import com.belrelia.sdk.ui.base.utils.ext.enableLayoutTransition
import com.belrelia.sdk.ui.base.utils.ext.hideKeyboard
import com.belrelia.sdk.ui.base.utils.ext.inflate
import com.belrelia.sdk.ui.base.utils.ext.makeGone
import com.belrelia.sdk.ui.base.utils.ext.makeVisible
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrGone
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrInvisible
import com.belrelia.sdk.ui.base.utils.ext.registerRequestFocusOnError
import com.belrelia.sdk.ui.base.utils.ext.setOnCompoundDrawableClickListener
import com.belrelia.sdk.ui.template.AXSBanner
import com.belrelia.sdk.ui.template.AXSMonthYearPickerDialog
import kotlinx.android.synthetic.main.axs_sell_add_card_fragment.*
import kotlinx.android.synthetic.main.axs_template_spinner_list_item_dropdown.view.*
import kotlinx.android.synthetic.main.axs_template_spinner_list_item_no_selection.view.*
import kotlinx.android.synthetic.main.axs_template_spinner_list_item_selected.view.*

internal class AddCreditCardFragment : BaseFragment() {

    // These bounds are used here only to fill in the length-interval error messages for codes 2
    // and 3, so changing them alters the message text, not the validation itself.
    companion object {
        private const val CARD_NUMBER_MIN_LENGTH = 15
        private const val CARD_NUMBER_MAX_LENGTH = 16
        private const val SECURITY_CODE_MIN_LENGTH = 3
        private const val SECURITY_CODE_MAX_LENGTH = 4
    }

    // Resolved lazily on first use, so the view model is only looked up once the fragment is in
    // use rather than at construction.
    private val model: AddCreditCardViewModel by lazy {
        getViewModel(AddCreditCardViewModel::class, null)
    }

    // Declares the title, toolbar, bottom bar, layout and home icon through the base fragment's
    // configuration during construction, before any view exists.
    init {
        configureFragment {
            setTitle(R.string.axs_add_credit_card_title)
            setToolbarVisible(true)
            setBotBarVisible(false)
            setLayout(R.layout.axs_sell_add_card_fragment)
            setHomeIcon(R.drawable.axs_ic_toolbar_back)
        }
    }

    // The spinner takes three view builders: a placeholder shown when nothing is selected, the
    // view for the selected item, and a view holder for each dropdown row.
    private fun setupCountries(countries: List<AXSCountry>) {
        axsAddCreditCardCountrySpinner.setUpSpinner(
            countries,
            { parent ->
                context!!.inflate(
                    R.layout.axs_template_spinner_list_item_no_selection, parent, false
                ).apply {
                    // An empty country list gets a placeholder saying there are no countries
                    // instead of a prompt to select one.
                    axsListItemNoSelection.text = getString(
                        when (countries.isNotEmpty()) {
                            true -> R.string.axs_add_credit_card_select_country
                            false -> R.string.axs_add_credit_card_no_countries
                        }
                    )
                }
            },
            { parent, item ->
                context!!.inflate(
                    R.layout.axs_template_spinner_list_item_selected, parent, false
                ).apply {
                    axsListItemSelectedTitle.text = item.name
                }
            },
            { parent ->
                SimpleViewHolder(R.layout.axs_template_spinner_list_item_dropdown, parent) { item ->
                    with(containerView) {
                        axsListItemDropdownTitle.text = item.name
                    }
                }
            }
        )
        // On a new country, the model is updated first, then the state spinner's selection is
        // cleared with -1 before the state spinner is rebuilt for that country.
        axsAddCreditCardCountrySpinner.setOnSelectionChangedListener { item, _ ->
            val selectedCountry = item as AXSCountry
            model.selectCountry(selectedCountry)
            axsAddCreditCardStateSpinner.setSelection(-1)
            setupStates(selectedCountry)
        }
        // Restores the model's country. If it is null or not in the list, indexOf gives -1, which
        // leaves no selection, and setupStates(null) hides the state group.
        val currentCountry = model.selectedCountry.value
        axsAddCreditCardCountrySpinner.setSelection(countries.indexOf(currentCountry))
        setupStates(currentCountry)
    }

    @Suppress("ComplexMethod")
    private fun setupStates(country: AXSCountry?) {
        // Only a non-null country with hasSubDivisions set to true shows the state picker. A null
        // country or one without subdivisions takes the else branch.
        if (country?.hasSubDivisions == true) {
            val states = country.states
            axsAddCreditCardStateGroup.makeVisible()
            axsAddCreditCardStateSpinner.setUpSpinner(
                states,
                { parent ->
                    context!!.inflate(
                        R.layout.axs_template_spinner_list_item_no_selection, parent, false
                    ).apply {
                        // As with countries, an empty state list shows a no-states placeholder
                        // instead of a select prompt.
                        axsListItemNoSelection.text = getString(
                            when (states.isNotEmpty()) {
                                true -> R.string.axs_add_credit_card_select_state
                                false -> R.string.axs_add_credit_card_no_state
                            }
                        )
                    }
                },
                { parent, item ->
                    context!!.inflate(
                        R.layout.axs_template_spinner_list_item_selected, parent, false
                    ).apply {
                        axsListItemSelectedTitle.text = item.name
                    }
                },
                { parent ->
                    SimpleViewHolder(R.layout.axs_template_spinner_list_item_dropdown, parent) { item ->
                        with(containerView) {
                            axsListItemDropdownTitle.text = item.name
                        }
                    }
                }
            )

            // Each state picked is stored in the model so it can be restored when the spinner is
            // rebuilt.
            axsAddCreditCardStateSpinner.setOnSelectionChangedListener { item, _ ->
                val selectedSubdivision = item as AXSState
                model.selectState(selectedSubdivision)
            }
            // Restores a stored state only when one exists. A state not in this country's list
            // gives index -1, meaning no selection.
            model.selectedState.value?.let {
                axsAddCreditCardStateSpinner.setSelection(states.indexOf(it))
            }
        } else {
            axsAddCreditCardStateGroup.makeGone()
        }
    }

    @Suppress("LongMethod")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // CHANGING animates the size changes caused by the many visibility toggles below.
        axsAddCreditCardContentRoot.enableLayoutTransition(LayoutTransition.CHANGING)
        // Touching the form area hides the soft keyboard.
        axsAddCreditCardContentGroup.setOnTouchListener { v, _ ->
            v.hideKeyboard() so false
        }

        // Each model field is paired with its input layout. The list is kept after binding so the
        // same layouts can be passed to the focus-on-error registration further down.
        val fields = listOf(
            model.cardNumber to axsAddCreditCardNumber,
            model.nameOnCard to axsAddCreditCardNameOnCard,
            model.securityCode to axsAddCreditCardSecurityCode,
            model.address1 to axsAddCreditCardAddress1,
            model.address2 to axsAddCreditCardAddress2,
            model.city to axsAddCreditCardCity,
            model.zipCode to axsAddCreditCardZip
        ).onEach { (field, layout) ->
            field.bind(
                this,
                layout,
                { errorType ->
                    // Maps the form's validation error code to its message
                    when (errorType) {
                        // Code 1 means an empty field, 2 a card number outside 15 to 16 digits, 3
                        // a security code outside 3 to 4, 4 a bad expiration format and 5 a bad
                        // zip. Any other code maps to null, meaning no message.
                        1 -> getString(
                            R.string.axs_add_credit_card_field_validation_error_empty
                        )
                        2 -> getString(
                            R.string.axs_add_credit_card_field_validation_error_length_interval,
                            CARD_NUMBER_MIN_LENGTH,
                            CARD_NUMBER_MAX_LENGTH
                        )
                        3 -> getString(
                            R.string.axs_add_credit_card_field_validation_error_length_interval,
                            SECURITY_CODE_MIN_LENGTH,
                            SECURITY_CODE_MAX_LENGTH
                        )
                        4 -> getString(
                            R.string.axs_add_credit_card_field_validation_error_expiration_date_format
                        )
                        5 -> getString(
                            R.string.axs_add_credit_card_field_validation_error_zip_coder
                        )
                        else -> null
                    }
                }
            )
        }

        // One formatter is shared by the initial display and the picker callback, so both show the
        // same pattern.
        val formattedExpirationDate = { month: Int, year: Int ->
            getString(
                R.string.axs_add_credit_card_field_expiration_date_pattern,
                month,
                year
            )
        }
        // Shows the stored date if the model has one. Otherwise the field shows the plain
        // expiration date label.
        axsAddCreditCardExpirationDate.text = model.expirationDate.value?.let {
            formattedExpirationDate.invoke(it.month, it.year)
        } ?: getString(R.string.axs_add_credit_card_field_expiration_date)

        // Tapping the icon drawn inside the security code field opens the security code help
        // screen.
        axsAddCreditCardSecurityCode.editText?.setOnCompoundDrawableClickListener { _, _ ->
            navController.navigate(R.id.action_axs_add_credit_card_to_security_code_help)
        }

        // Only starts the request. Its outcome arrives through the addCreditCardLoader observer
        // below.
        axsAddCreditCardSaveBtn.setOnClickListener {
            model.addCard()
        }

        // The dialog opens on the model's current month and year, both null when no date is set
        // yet. On confirm, both the field text and the model value are updated.
        val monthPicker = {
            AXSMonthYearPickerDialog(
                context!!,
                model.expirationDate.value?.month,
                model.expirationDate.value?.year
            ) { month, year ->
                axsAddCreditCardExpirationDate.text = formattedExpirationDate.invoke(
                    month,
                    year
                )
                // The model holds the date as an ExpirationDate value, and it is read back from
                // there to seed the next picker and to restore the text.
                model.expirationDate.value = AddCreditCardViewModel.ExpirationDate(month, year)
            }.show()
        }
        // The dialog opens both on gaining focus and on click. A tap on an unfocused field may
        // only move focus, while a tap on an already focused field only clicks.
        axsAddCreditCardExpirationDate.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) monthPicker()
        }
        axsAddCreditCardExpirationDate.setOnClickListener {
            monthPicker()
        }

        // The save button is enabled only while the form reports it is ready.
        model.inputForm.ready.observe(this) { isReady ->
            axsAddCreditCardSaveBtn.isEnabled = isReady
        }

        // The same field layouts bound above are passed in, together with the content group, so
        // that a validation error can move focus to the failing field.
        model.inputForm.registerRequestFocusOnError(
            this,
            fields.map { it.second },
            axsAddCreditCardContentGroup
        )

        // region OBSERVER'S
        model.countries.observe(this) { state ->
            axsAddCreditCardCountryGroup.makeVisibleOrGone(
                state.isLoading || state.data != null
            )
            // The loader and the spinner share one slot. Invisible rather than gone keeps the
            // row's size steady while they swap.
            axsAddCreditCardCountryLoader.makeVisibleOrInvisible(state.isLoading)
            axsAddCreditCardCountrySpinner.makeVisibleOrInvisible(
                !state.isLoading && state.data != null
            )
            // The state area follows the same loading and data rules as the country area.
            // setupStates still decides separately whether the state group is shown at all.
            axsAddCreditCardStateDataGroup.makeVisibleOrGone(
                state.isLoading || state.data != null
            )
            axsAddCreditCardStateLoader.makeVisibleOrInvisible(state.isLoading)
            axsAddCreditCardStateSpinner.makeVisibleOrInvisible(
                !state.isLoading && state.data != null
            )

            // Example: isLoading false and data null, after a failed load, hides both groups and
            // shows a warning banner whose reload button calls reloadCountries.
            if (!state.isLoading) {
                if (state.data != null) {
                    setupCountries(state.data!!)
                } else {
                    axsAddCreditCardBanner
                        .reset()
                        .message(
                            AXSBanner.Type.Warning,
                            getString(R.string.axs_app_unknown_error_action_retry)
                        )
                        .button(R.string.axs_app_error_reload) {
                            model.reloadCountries()
                        }
                        .show()
                }
            }
        }

        // While the request runs, the save button is swapped for a progress indicator. Nothing
        // else happens until loading ends.
        model.addCreditCardLoader.observe(this) { loader ->
            axsAddCreditCardSaveBtn.makeVisibleOrInvisible(!loader.isLoading)
            axsAddCreditCardSaveProgress.makeVisibleOrInvisible(loader.isLoading)
            if (!loader.isLoading) {
                // A finished load with null data matches neither branch, so the screen stays as it
                // is.
                when (loader.data) {
                    is AddCreditCardViewModel.AddCreditCardResult.Success -> {
                        navController.navigate(R.id.action_axs_add_credit_card_back_to_choose_credit_card)
                    }
                    is AddCreditCardViewModel.AddCreditCardResult.Error -> {
                        // A null message from the result falls back to the generic add-card error
                        // text in the banner.
                        val res = loader.data as AddCreditCardViewModel.AddCreditCardResult.Error
                        axsAddCreditCardBanner
                            .reset()
                            .icon(R.drawable.axs_ic_close)
                            .message(
                                AXSBanner.Type.Warning,
                                res.message ?: getString(R.string.axs_add_credit_card_error)
                            )
                            .show()
                    }
                }
            }
        }
        // endregion
    }
}
