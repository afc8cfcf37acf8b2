/*
 * Validates a new card's fields through one InputForm, where each rule returns 0 when valid or an
 * error code, and then sends them to the backend. The countries load at creation; choosing a
 * country resets the state, and whether a state is required depends on the country chosen. addCard
 * maps the field values to the request keys. On success it hands the card to onAdded before the
 * loader reports Success.
 */
package com.belrelia.sdk.ui.content.tickets.sell.cards.add

import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.models.AXSCountry
import com.belrelia.sdk.core.models.AXSCreditCard
import com.belrelia.sdk.core.models.AXSState
import com.belrelia.sdk.ui.base.template.BaseViewModel
import com.belrelia.sdk.ui.base.utils.InputForm
import com.belrelia.sdk.ui.base.utils.LoadableLiveData
import com.belrelia.sdk.ui.content.tickets.required
import java.util.Calendar

/**
 * The form of a new card: its number (error 2 unless 15 or 16 digits), name, security code (error 3 unless 3
 * or 4 digits), expiry (error 4 once past), and address (a zip code that is not one: error 5), with a state
 * in the countries that have them; empty fields give 1. The card added goes to [onAdded].
 */
class AddCreditCardViewModel(private val onAdded: ((AXSCreditCard) -> Unit)? = null) : BaseViewModel() {
    /**
     * Month is compared 1-based (1 to 12) by the expiry rule.
     */
    data class ExpirationDate(val month: Int, val year: Int)

    /**
     * Only its two nested cases are built here.
     */
    abstract class AddCreditCardResult {
        object Success : AddCreditCardResult()
        class Error(val message: String?) : AddCreditCardResult()
    }

    val inputForm = InputForm()
    /**
     * Digits only: spaces or dashes in a number give error 2.
     */
    val cardNumber = inputForm.register("") { if (it.isBlank()) 1 else if (!it.matches(Regex("\\d{15,16}"))) 2 else 0 }
    val nameOnCard = inputForm.register("", ::required)
    val securityCode = inputForm.register("") { if (it.isBlank()) 1 else if (!it.matches(Regex("\\d{3,4}"))) 3 else 0 }
    val address1 = inputForm.register("", ::required)
    val address2 = inputForm.register("")
    val city = inputForm.register("", ::required)
    /**
     * 3 to 10 letters, digits, spaces or hyphens.
     */
    val zipCode = inputForm.register("") { if (it.isBlank()) 1 else if (!it.matches(Regex("[A-Za-z0-9 -]{3,10}"))) 5 else 0 }
    val expirationDate = inputForm.register<ExpirationDate?>(null) { date ->
        val now = Calendar.getInstance()
        when {
            date == null -> 1
            // Calendar.MONTH is 0-based, hence the +1. In month 3 of year Y the limit is Y*12+3: a
            // card for month 2 of Y gives 4, while month 3 of Y is still valid.
            date.year * 12 + date.month < now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1 -> 4
            else -> 0
        }
    }
    val selectedCountry = inputForm.register<AXSCountry?>(null) { if (it == null) 1 else 0 }
    /**
     * The rule reads the chosen country when it runs, so a state is required only for a country
     * with subdivisions; with no country chosen it is not.
     */
    val selectedState = inputForm.register<AXSState?>(null) { if (it == null && selectedCountry.value?.hasSubDivisions == true) 1 else 0 }
    val countries = LoadableLiveData<List<AXSCountry>>(null)
    val addCreditCardLoader = LoadableLiveData<AddCreditCardResult>(null)

    init {
        reloadCountries()
    }

    fun reloadCountries() = countries.load(scope) { AXSSDK.user.tickets.getCountries().executeAsync().data?.toList() }

    /** Chooses [country]; a state chosen in another country is dropped. */
    fun selectCountry(country: AXSCountry) {
        // Picking the same country again keeps the state already chosen.
        if (country == selectedCountry.value) return
        selectedCountry.value = country
        selectedState.value = null
    }

    fun selectState(state: AXSState) {
        selectedState.value = state
    }

    /**
     * Fields are sent as they stand, with a missing expiry, country or state sent as null.
     * Validity is left to the caller and the backend.
     */
    fun addCard() = addCreditCardLoader.load(scope) {
        val response = AXSSDK.user.tickets.addCard(mapOf(
            "number" to cardNumber.value, "nameOnCard" to nameOnCard.value, "securityCode" to securityCode.value,
            "expirationMonth" to expirationDate.value?.month, "expirationYear" to expirationDate.value?.year,
            "address1" to address1.value, "address2" to address2.value, "city" to city.value, "zipCode" to zipCode.value,
            "countryCode" to selectedCountry.value?.code, "stateCode" to selectedState.value?.code
        )).executeAsync()
        // onAdded runs before Success is posted, so a caller's reload starts first; with no data,
        // the Error carries the backend message, which may be null.
        response.data?.let {
            onAdded?.invoke(it)
            AddCreditCardResult.Success
        } ?: AddCreditCardResult.Error(response.error?.message)
    }
}
