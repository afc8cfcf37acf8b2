package com.belrelia.sdk.ui.content.account.bank.template

import com.belrelia.sdk.core.user.bank.UserBankAccount
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.template.BaseFragment

/**
 * Base of the screens that show bank accounts: an account reads as its kind and the last digits of its number.
 */
abstract class BankAccountBaseFragment : BaseFragment() {
    /**
     * Example: a checking account ending in 1234 reads as the checking label and 1234, placed by
     * the format string.
     */
    fun format(account: UserBankAccount): String = getString(R.string.axs_bank_account_format, account.type.format(), account.lastDigits)

    /**
     * The when lists every Type, so a new Type must get a label here.
     */
    fun UserBankAccount.Type.format(): String = getString(when (this) {
        UserBankAccount.Type.Checking -> R.string.axs_bank_account_type_checking
        UserBankAccount.Type.Savings -> R.string.axs_bank_account_type_savings
    })
}
