package com.belrelia.sdk.ui.content.account.bank.balances

import com.belrelia.sdk.core.models.flashseats.User
import com.belrelia.sdk.ui.base.template.BaseViewModel

/**
 * The mobile ID members whose sales balances the user can see: one row each on the list.
 */
class SalesBalancesListViewModel(val users: List<User>) : BaseViewModel()
