/*
 * Shows a user's sales balance screen, switching between loading, error and content views as the
 * view model's data LiveData emits. The content has a header with a region-specific account label,
 * the email and the balance. Below it is either a manageable bank-account list or a fixed message
 * with links. For manageable accounts, a RecyclerView of accounts with an add-account footer is
 * bound to the manager, and the manager's state LiveData drives edit mode, row selection and the
 * edit, cancel, transfer and delete buttons. Transfer, add-account and link taps navigate away,
 * passing view models that carry callbacks into this screen's model, and a notification LiveData
 * shows or hides a dismissible banner.
 */
package com.belrelia.sdk.ui.content.account.bank

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belrelia.sdk.core.managers.locale.LocalesRepository
import com.belrelia.sdk.core.models.flashseats.User
import com.belrelia.sdk.core.user.bank.UserBankAccount
import com.belrelia.sdk.core.utils.so
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.utils.getNavController
import com.belrelia.sdk.ui.base.utils.lazyViewModel
import com.belrelia.sdk.ui.base.utils.observe
import com.belrelia.sdk.ui.base.utils.adapters.HeaderFooterRecyclerViewAdapter
import com.belrelia.sdk.ui.base.utils.adapters.SimpleViewHolder
import com.belrelia.sdk.ui.base.utils.ext.getRegion
import com.belrelia.sdk.ui.base.utils.ext.makeVisible
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrGone
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrInvisible
import com.belrelia.sdk.ui.base.utils.ext.setWithUrlHandling
import com.belrelia.sdk.ui.base.utils.widgets.DoubleTextLayout
import com.belrelia.sdk.ui.base.utils.widgets.LinkTextView
import com.belrelia.sdk.ui.content.account.bank.add.AddBankAccountViewModel
import com.belrelia.sdk.ui.content.account.bank.template.BankAccountBaseFragment
import com.belrelia.sdk.ui.content.account.bank.transfer.TransferBalanceViewModel
import com.belrelia.sdk.ui.content.other.WebPageViewModel
import com.belrelia.sdk.ui.template.AXSBanner
import com.google.android.material.button.MaterialButton

/**
 * Configured once in init with its layout, title and back icon, and with the bottom bar hidden;
 * all view lookups go through requireView(), so they are only valid between view creation and
 * destruction.
 */
internal class SalesBalanceFragment : BankAccountBaseFragment() {

    init {
        configureFragment {
            setLayout(R.layout.axs_account_bank_sales_balance_fragment)
            setTitle(R.string.axs_sales_balance_title)
            setHomeIcon(R.drawable.axs_ic_toolbar_back)
            setBotBarVisible(false)
        }
    }

    private val model: SalesBalanceViewModel by lazyViewModel()
    /**
     * The state LiveData of the manager observed last; null until the first manageable data
     * arrives. It lets a later setup detach the previous observer before attaching one to the new
     * manager.
     */
    private var observedState: LiveData<Int>? = null

    /**
     * Shows the manageable group and wires edit, cancel and delete straight to the given manager.
     * It then builds a fresh list adapter and observes the manager's state, which re-derives every
     * button and row from the manager alone.
     */
    private fun initManageableAccount(manager: SalesBalanceViewModel.AccountManager) {
        requireView().findViewById<ConstraintLayout>(
            R.id.axsSalesBalanceManageableAccountsGroup
        ).makeVisible()

        requireView().findViewById<Button>(
            R.id.axsSalesBalanceAccountsEditBtn
        ).setOnClickListener { manager.startEdit() }

        requireView().findViewById<Button>(
            R.id.axsSalesBalanceAccountsCancelBtn
        ).setOnClickListener { manager.stopEdit() }

        // Rows are keyed by settlementMethodId, there is no header, and the footer holds the
        // add-account button; the empty list is replaced at once by the manager's current
        // accounts.
        val adapter = HeaderFooterRecyclerViewAdapter<UserBankAccount>(
            ArrayList(),
            idExtractor = { it.settlementMethodId },
            headerCreator = null,
            footerCreator = { BankAccountsFooterViewHolder(it) },
            dataViewHolderCreator = { BankAccountsViewHolder(it) }
        ).also { it.setData(manager.bankAccounts) }

        requireView().findViewById<RecyclerView>(R.id.axsSalesBalanceAccountsList).apply {
            layoutManager = LinearLayoutManager(this@SalesBalanceFragment.context, LinearLayoutManager.VERTICAL, false)
            this.adapter = adapter
        }

        requireView().findViewById<Button>(R.id.axsSalesBalanceTransferBtn)
            .setOnClickListener {
                // Reads the manager from the model's latest data at tap time rather than the
                // captured parameter, so the transfer screen gets the current user, accounts and
                // balance. onBalanceTransferredAction lets it report back here.
                val manager = model.data.data!!.manager!!
                getNavController().navigate(
                    R.id.action_axs_sales_balance_to_transfer_balance,
                    TransferBalanceViewModel(
                        user = manager.user,
                        bankAccounts = manager.bankAccounts,
                        totalMoneyToTransfer = manager.balance,
                        onTransferMoneyAction = model::onBalanceTransferredAction
                    )
                )
            }

        requireView().findViewById<Button>(
            R.id.axsSalesBalanceDeleteAccountsBtn
        ).setOnClickListener { manager.deleteSelected() }

        // Every manager state change re-derives all button visibility and enablement, so each flag
        // here must be computed from the manager alone and never from a previous UI state. Only the
        // latest manager's state is observed.
        observedState?.removeObservers(this)
        observedState = manager.state
        manager.state.observe(this) {
            requireView().findViewById<Button>(
                R.id.axsSalesBalanceAccountsEditBtn
            ).makeVisibleOrInvisible(!manager.isEditMode && manager.hasBankAccounts)

            requireView().findViewById<Button>(
                R.id.axsSalesBalanceAccountsCancelBtn
            ).makeVisibleOrInvisible(manager.isEditMode)

            requireView().findViewById<Button>(
                R.id.axsSalesBalanceTransferBtn
            ).makeVisibleOrInvisible(!manager.isEditMode && manager.canTransfer)

            requireView().findViewById<Button>(
                R.id.axsSalesBalanceDeleteAccountsBtn
            ).makeVisibleOrInvisible(manager.isEditMode)

            // Visibility and enablement differ: with canTransfer true but no bank accounts, the
            // transfer button is visible yet disabled.
            requireView().findViewById<Button>(
                R.id.axsSalesBalanceTransferBtn
            ).isEnabled = manager.hasBankAccounts

            requireView().findViewById<Button>(
                R.id.axsSalesBalanceDeleteAccountsBtn
            ).isEnabled = manager.canDeleteSelected

            // Rebinds every row and the footer, because each holder reads edit mode and selection
            // from the manager in bind rather than storing them.
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Shows the unmanageable group and fills its message with model.axsUrl. Any link tapped in it
     * opens the in-app web page screen with that URL, an empty second argument and true.
     */
    private fun initUnmanageableAccount() {
        requireView().findViewById<LinearLayout>(
            R.id.axsSalesBalanceUnmanageableAccountsGroup
        ).makeVisible()
        requireView().findViewById<LinkTextView>(
            R.id.axsSalesBalanceUnmanageableMessage
        ).setWithUrlHandling(
            fragment = this,
            text = getString(
                R.string.axs_sales_balance_account_uk_message,
                model.axsUrl
            )
        ) { url ->
            getNavController().navigate(
                R.id.action_axs_sales_balance_to_web_page,
                WebPageViewModel(url, "", true)
            )
        }
    }

    /**
     * Fills the header. The label is chosen by region: VEGAS and UK have their own strings, and
     * any other region falls back to the US label. The balance is formatted with the region's
     * currency format.
     */
    private fun initUserInfo(
        user: User,
        balance: Double
    ) {
        val userRegion = user.getRegion()

        requireView().findViewById<DoubleTextLayout>(
            R.id.axsSalesBalanceEmail
        ).setPrimaryText(
            getString(
                when (userRegion) {
                    LocalesRepository.RegionData.VEGAS ->
                        R.string.axs_shared_account_sales_balance_account_vegas_label
                    LocalesRepository.RegionData.UK ->
                        R.string.axs_shared_account_sales_balance_account_uk_label
                    else ->
                        R.string.axs_shared_account_sales_balance_account_us_label
                }
            )
        )
        // The same DoubleTextLayout carries the account label as primary text and the email as
        // secondary text.
        requireView().findViewById<DoubleTextLayout>(
            R.id.axsSalesBalanceEmail
        ).setSecondaryText(user.email)

        requireView().findViewById<TextView>(
            R.id.axsSalesBalanceAccountsBalance
        ).text = userRegion.getCurrencyFormat().format(balance)
    }

    /**
     * Null both before data loads and when the data carries no manager; callers treat null as not
     * editing and nothing selected.
     */
    private fun manageable() = model.data.data?.manager

    /**
     * Back is routed through home so both behave alike. When there is no manager or it is not in
     * edit mode, the chain is null and false is returned.
     */
    override fun onBackPressed() = onHomePressed()

    // While editing accounts, back/home only leaves edit mode.
    override fun onHomePressed() =
        manageable()?.takeIf { it.isEditMode }?.let { it.stopEdit() }?.so(true) ?: false

    /**
     * The reload button asks the model to load again. The data observer keeps exactly one of three
     * views visible: progress while loading, the error group when loading ended with no data, and
     * content otherwise. For example, isLoading true with data present shows only the progress
     * bar.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.axsLoadableScreenReloadBtn)
            .setOnClickListener { model.reload() }

        model.data.observe(this) {
            requireView().findViewById<ProgressBar>(R.id.axsLoadableScreenProgress)
                .makeVisibleOrGone(it.isLoading)
            requireView().findViewById<Group>(R.id.axsLoadableScreenErrorGroup)
                .makeVisibleOrGone(!it.isLoading && it.data == null)
            requireView().findViewById<LinearLayout>(R.id.axsSalesBalanceContent)
                .makeVisibleOrGone(!it.isLoading && it.data != null)

            // Runs on every data emission, so the manageable setup rebinds listeners, builds a new
            // adapter and replaces the state observer each time.
            it.data?.let { data ->
                initUserInfo(data.user, data.balance)

                // Manageable data must carry a manager, since it is dereferenced with !! here.
                if (data.isManageable) {
                    initManageableAccount(data.manager!!)
                } else {
                    initUnmanageableAccount()
                }
            }
        }

        // Each known notification maps to a string and a banner type, with AccountRemovalError
        // using the generic error string as a warning. Any other value, null included, hides the
        // banner.
        model.notificationData.observe(this) { notification ->
            val pair = when (notification) {
                SalesBalanceViewModel.Notification.AccountAdded ->
                    R.string.axs_sales_balance_notification_account_added to AXSBanner.Type.Info
                SalesBalanceViewModel.Notification.MoneyTransferred ->
                    R.string.axs_sales_balance_notification_money_transferred to AXSBanner.Type.Success
                SalesBalanceViewModel.Notification.AccountRemovalError ->
                    R.string.axs_app_unknown_error_action_close to AXSBanner.Type.Warning
                else -> null
            }
            if (pair == null) {
                requireView().findViewById<AXSBanner>(R.id.axsSalesBalanceBanner).hide()
            } else {
                // The banner is reset before its icon and message are set. Tapping the close icon
                // asks the model to clear the notification.
                requireView().findViewById<AXSBanner>(R.id.axsSalesBalanceBanner)
                    .reset()
                    .icon(R.drawable.axs_ic_toolbar_close) {
                        model.clearNotification()
                    }
                    .message(pair.second, pair.first)
                    .show()
            }
        }
    }

    /**
     * One row per bank account. In edit mode its radio button marks the account selected or
     * unselected in the current manager.
     */
    internal inner class BankAccountsViewHolder(
        parent: ViewGroup
    ) : SimpleViewHolder<UserBankAccount>(
        R.layout.axs_account_bank_sales_balance_bank_account_list_item, parent
    ) {

        init {
            // Setting isChecked in bind also fires this listener when the value changes, so bind's
            // restore passes the manager's own selection back to it. Events before any item is
            // bound, or with no manager, are ignored.
            containerView.findViewById<RadioButton>(
                R.id.axsListItemBankAccountSelection
            ).setOnCheckedChangeListener { _, isChecked ->
                item?.let { manageable()?.setAccountSelected(it, isChecked) }
            }

            containerView.findViewById<LinearLayout>(
                R.id.axsListItemBankAccountGroup
            ).setOnClickListener {
                // Tapping the whole row checks or unchecks the radio, which then reports through the
                // checked listener; the row is only enabled in edit mode.
                containerView.findViewById<RadioButton>(
                    R.id.axsListItemBankAccountSelection
                ).apply { isChecked = !isChecked }
            }
        }

        override fun bind(item: UserBankAccount) {
            super.bind(item)

            // No manager counts as not editing, which disables the row and hides the radio button.
            val isInEditMode = manageable()?.isEditMode ?: false

            containerView.findViewById<LinearLayout>(
                R.id.axsListItemBankAccountGroup
            ).isEnabled = isInEditMode

            containerView.findViewById<DoubleTextLayout>(R.id.axsListItemBankAccountDescription)
                .setPrimaryText(format(item))

            containerView.findViewById<RadioButton>(R.id.axsListItemBankAccountSelection)
                .makeVisibleOrGone(isInEditMode)

            // Selection is restored from the manager on every bind, because recycled holders would
            // otherwise keep another account's checked state.
            containerView.findViewById<RadioButton>(
                R.id.axsListItemBankAccountSelection
            ).isChecked = manageable()?.isAccountSelected(item) ?: false
        }
    }

    /**
     * Footer row. Tapping it opens the add-account screen for the current user, with
     * onCardAddedAction as the callback. It does nothing if no data has loaded.
     */
    internal inner class BankAccountsFooterViewHolder(
        parent: ViewGroup
    ) : SimpleViewHolder<Unit>(
        R.layout.axs_account_bank_sales_balance_bank_account_list_footer, parent
    ) {

        init {
            itemView.setOnClickListener {
                val user = model.data.data?.user ?: return@setOnClickListener
                getNavController().navigate(
                    R.id.action_axs_sales_balance_to_add_bank_account,
                    AddBankAccountViewModel(
                        user = user,
                        addBankAccountAction = model::onCardAddedAction
                    )
                )
            }
        }

        override fun bind(item: Unit) {
            super.bind(item)

            // The add button is disabled in edit mode. It refreshes on each manager state change
            // because the adapter rebinds the footer too.
            containerView.findViewById<MaterialButton>(
                R.id.axsListItemSalesBalanceAddAccountBtn
            ).isEnabled = !(manageable()?.isEditMode ?: false)
        }
    }
}
