/*
 * Lists the users held by the SalesBalancesListViewModel in a vertical RecyclerView, one
 * DoubleTextLayout row per user. The model is resolved lazily, first in onViewCreated when the
 * adapter is built. A row's click builds a new SalesBalanceViewModel for that user and passes it
 * through navigation, and that model starts loading the balance in its init.
 */
package com.belrelia.sdk.ui.content.account.bank.balances

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belrelia.sdk.core.models.flashseats.User
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.template.BaseFragment
import com.belrelia.sdk.ui.base.utils.adapters.SimpleRecyclerViewAdapter
import com.belrelia.sdk.ui.base.utils.adapters.SimpleViewHolder
import com.belrelia.sdk.ui.base.utils.getNavController
import com.belrelia.sdk.ui.base.utils.getViewModel
import com.belrelia.sdk.ui.base.utils.widgets.DoubleTextLayout
import com.belrelia.sdk.ui.content.account.bank.SalesBalanceViewModel

/**
 * The members with a sales balance, by name and e-mail; a row opens that member's Sales Balance.
 */
internal class SalesBalancesListFragment : BaseFragment() {
    private val model by lazy { getViewModel(SalesBalancesListViewModel::class) }

    init {
        configureFragment {
            layout = R.layout.axs_account_bank_sales_balances_list_fragment
            title = R.string.axs_sales_balances_list_title
            homeIcon = R.drawable.axs_ic_toolbar_back
            botBarVisible = false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.axsSalesBalancesList).apply {
            layoutManager = LinearLayoutManager(context)
            // Rows come from model.users in the order given, and a user with no memberId is keyed
            // as 0. The name line joins first and last name with a space and drops a missing part,
            // so a user with only a first name shows just that name, and one with neither shows an
            // empty line.
            adapter = SimpleRecyclerViewAdapter(model.users, { memberId ?: 0 }) { parent ->
                SimpleViewHolder<User>(R.layout.axs_account_bank_sales_balances_list_item, parent) { user ->
                    (itemView as DoubleTextLayout).setPrimaryText(listOfNotNull(user.firstName, user.lastName).joinToString(" "))
                    (itemView as DoubleTextLayout).setSecondaryText(user.email)
                    itemView.setOnClickListener {
                        getNavController().navigate(R.id.action_axs_sales_balances_list_to_sales_balance, SalesBalanceViewModel(user))
                    }
                }
            }
        }
    }
}
