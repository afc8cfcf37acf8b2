/*
 * Builds the transfer form from the TransferBalanceViewModel: the formatted total, a spinner of
 * the model's bank accounts, and the amount field bound to the model's input form. The button is
 * enabled only while that form is ready, and pressing it starts the model's transfer. The fragment
 * then watches transferState, showing a progress view in place of the button while loading, then
 * either the error text or leaving the screen on success.
 */
package com.belrelia.sdk.ui.content.account.bank.transfer

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.belrelia.sdk.core.user.bank.UserBankAccount
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.utils.getViewModel
import com.belrelia.sdk.ui.base.utils.observeLater
import com.belrelia.sdk.ui.base.utils.ext.bind
import com.belrelia.sdk.ui.base.utils.ext.getRegion
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrGone
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrInvisible
import com.belrelia.sdk.ui.base.utils.widgets.ExtendSpinner
import com.belrelia.sdk.ui.content.account.Account
import com.belrelia.sdk.ui.content.account.bank.template.BankAccountBaseFragment

/**
 * Pays an amount of the sales balance, up to all of it, out to a chosen bank account; back on Sales Balance
 * once it is done.
 */
class TransferBalanceFragment : BankAccountBaseFragment() {
    private val model by lazy { getViewModel(TransferBalanceViewModel::class) }

    init {
        configureFragment {
            layout = R.layout.axs_account_bank_transfer_balance_fragment
            title = R.string.axs_transfer_balance_title
            homeIcon = R.drawable.axs_ic_toolbar_back
            botBarVisible = false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The total is formatted in the currency of the member's region, and the same text is
        // reused below in the over-limit error message.
        val total = model.user.getRegion().getCurrencyFormat().format(model.totalMoneyToTransfer)
        view.findViewById<TextView>(R.id.axsTransferBalanceTotal).text = total
        view.findViewById<ExtendSpinner>(R.id.axsTransferBalanceAccount).apply {
            setUpSpinner(model.bankAccounts, null,
                R.layout.axs_template_spinner_list_item_selected, { account: UserBankAccount -> findViewById<TextView>(R.id.axsListItemSelectedTitle).text = format(account) },
                R.layout.axs_template_spinner_list_item_dropdown, { account -> containerView.findViewById<TextView>(R.id.axsListItemDropdownTitle).text = format(account) })
            // The selected account is stored on the model, where transfer() reads it.
            setOnSelectionChangedListener { account, _ -> model.bankAccount = account as UserBankAccount }
            // Restores the model's earlier choice when the view is rebuilt. With no choice,
            // indexOf gives -1 and coerceAtLeast turns it into the first account.
            setSelection(model.bankAccounts.indexOf(model.bankAccount).coerceAtLeast(0))
        }
        model.amount.bind(viewLifecycleOwner, view.findViewById(R.id.axsTransferBalanceAmount)) {
            // The model's validator gives 1 for a value that is not a positive number and 2 for
            // one above the total; any code other than 1 gets the over-total message.
            if (it == 1) getString(R.string.axs_transfer_balance_amount_error) else getString(R.string.axs_transfer_balance_amount_over_error, total)
        }
        val button = view.findViewById<Button>(R.id.axsTransferBalanceBtn)
        val error = view.findViewById<TextView>(R.id.axsTransferBalanceError)
        button.setOnClickListener { model.transfer() }
        model.inputForm.ready.observe(viewLifecycleOwner) { button.isEnabled = it }
        model.transferState.observeLater(viewLifecycleOwner) { state ->
            button.makeVisibleOrInvisible(!state.isLoading)
            view.findViewById<View>(R.id.axsTransferBalanceProgress).makeVisibleOrInvisible(state.isLoading)
            // While a call is loading, the previous result is ignored, so an earlier error stays
            // hidden until the new call finishes.
            val result = state.data.takeUnless { state.isLoading }
            error.makeVisibleOrGone(result is Account.SimpleResponse.Error)
            if (result is Account.SimpleResponse.Error) error.text = result.message ?: getString(R.string.axs_app_unknown_error_action_retry)
            // Leaves this screen, while the model's own success observer also runs its
            // onTransferMoneyAction callback.
            if (result is Account.SimpleResponse.Success) navigateUp()
        }
    }
}
