package com.belrelia.sdk.ui.content.account.bank.add

import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.api.user.UserRepository
import com.belrelia.sdk.core.models.flashseats.User
import com.belrelia.sdk.core.user.bank.UserBankAccount
import com.belrelia.sdk.ui.base.template.BaseViewModel
import com.belrelia.sdk.ui.base.utils.AppLiveData
import com.belrelia.sdk.ui.base.utils.InputForm
import com.belrelia.sdk.ui.base.utils.LoadableLiveData
import com.belrelia.sdk.ui.base.utils.observeLoaded
import com.belrelia.sdk.ui.content.account.Account

/**
 * A new bank account of the member [user]: its fields, with the error code of each (1 empty, 2 a routing
 * number of other than 9 digits, 3 an account number of other than 4 to 17 digits, 4 a zip code of other
 * than 5 digits). Once it is added, [addBankAccountAction] runs.
 */
class AddBankAccountViewModel(
    private val user: User,
    private val addBankAccountAction: () -> Unit,
    private val userRepository: UserRepository = AXSSDK.user
) : BaseViewModel() {
    val accountType = AppLiveData<UserBankAccount.Type?>(null)
    val state = AppLiveData<String?>(null)
    val inputForm = InputForm()
    val firstName = inputForm.register("") { validate(it) }
    val lastName = inputForm.register("") { validate(it) }
    /**
     * Regex.matches needs the whole value to fit. For example, 12345678 gives 2, a blank value
     * gives 1, and 123456789 gives 0.
     */
    val routingNumber = inputForm.register("") { validate(it, "\\d{9}", 2) }
    /**
     * Spaces or dashes fail here: only 4 to 17 bare digits pass.
     */
    val accountNumber = inputForm.register("") { validate(it, "\\d{4,17}", 3) }
    val address1 = inputForm.register("") { validate(it) }
    val address2 = inputForm.register("")
    val city = inputForm.register("") { validate(it) }
    val zipCode = inputForm.register("") { validate(it, "\\d{5}", 4) }
    val loader = LoadableLiveData<Account.SimpleResponse>(null)

    init {
        // Only Success runs the action; an Error leaves the user on this screen.
        loader.observeLoaded(this) { if (it is Account.SimpleResponse.Success) addBankAccountAction() }
    }

    fun addAccount() = loader.load(scope) {
        val response = userRepository.addBankAccount(user, mapOf("type" to accountType.value, "state" to state.value,
            "firstName" to firstName.value, "lastName" to lastName.value, "routingNumber" to routingNumber.value,
            "accountNumber" to accountNumber.value, "address1" to address1.value, "address2" to address2.value,
            "city" to city.value, "zipCode" to zipCode.value))
        if (response.data != null) Account.SimpleResponse.Success else Account.SimpleResponse.Error(response.error?.message)
    }

    /** 1 for a blank [value], [code] for one that does not match [pattern], else 0. */
    private fun validate(value: String, pattern: String = ".+", code: Int = 0) = when {
        value.isBlank() -> 1
        !value.matches(Regex(pattern)) -> code
        else -> 0
    }
}
