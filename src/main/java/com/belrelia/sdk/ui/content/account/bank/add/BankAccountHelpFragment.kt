package com.belrelia.sdk.ui.content.account.bank.add

import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.template.BaseFragment

/**
 * Where the routing and account numbers of a bank account are found.
 */
class BankAccountHelpFragment : BaseFragment() {
    init {
        configureFragment {
            layout = R.layout.axs_account_bank_account_help_fragment
            title = R.string.axs_bank_account_help_title
            homeIcon = R.drawable.axs_ic_toolbar_back
            // The bottom bar is hidden here, as on the other bank account screens.
            botBarVisible = false
        }
    }
}
