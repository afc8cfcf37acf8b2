package com.belrelia.sdk.ui.content.account.bank.transfer

import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.api.user.UserRepository
import com.belrelia.sdk.core.models.flashseats.User
import com.belrelia.sdk.core.user.bank.UserBankAccount
import com.belrelia.sdk.ui.base.template.BaseViewModel
import com.belrelia.sdk.ui.base.utils.InputForm
import com.belrelia.sdk.ui.base.utils.LoadableLiveData
import com.belrelia.sdk.ui.base.utils.observeLoaded
import com.belrelia.sdk.ui.content.account.Account
import java.util.Locale

/**
 * A payout of the member [user]'s balance to one of [bankAccounts]: the amount (error 1 when it is not a
 * positive number, 2 when it is more than [totalMoneyToTransfer]). Once it is paid out,
 * [onTransferMoneyAction] runs.
 */
class TransferBalanceViewModel(
    val user: User,
    val bankAccounts: List<UserBankAccount>,
    val totalMoneyToTransfer: Double,
    private val onTransferMoneyAction: () -> Unit,
    private val userRepository: UserRepository = AXSSDK.user
) : BaseViewModel() {
    var bankAccount: UserBankAccount? = null
    val inputForm = InputForm()
    val amount = inputForm.register(String.format(Locale.US, "%.2f", totalMoneyToTransfer)) {
        val value = it.toDoubleOrNull()
        when {
            // Examples: 0, -3 or abc give 1, and 20 against a total of 12.50 gives 2.
            value == null || value <= 0 -> 1
            value > totalMoneyToTransfer -> 2
            else -> 0
        }
    }
    val transferState = LoadableLiveData<Account.SimpleResponse>(null)

    init {
        // Only Success runs the action; an Error stays for the screen to show.
        transferState.observeLoaded(this) { if (it is Account.SimpleResponse.Success) onTransferMoneyAction() }
    }

    fun transfer() = transferState.load(scope) {
        val response = userRepository.transferBalance(user, bankAccount!!, amount.value.toDouble())
        if (response.data != null) Account.SimpleResponse.Success else Account.SimpleResponse.Error(response.error?.message)
    }
}
