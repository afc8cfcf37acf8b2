package com.belrelia.sdk.ui.content.account.bank

import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.api.user.UserRepository
import com.belrelia.sdk.core.managers.locale.LocalesRepository.RegionData
import com.belrelia.sdk.core.models.flashseats.User
import com.belrelia.sdk.core.user.bank.UserBankAccount
import com.belrelia.sdk.ui.base.template.BaseViewModel
import com.belrelia.sdk.ui.base.utils.AppLiveData
import com.belrelia.sdk.ui.base.utils.LoadableLiveData
import com.belrelia.sdk.ui.base.utils.ext.getRegion
import kotlinx.coroutines.launch

/**
 * The sales balance of the mobile ID member [user] and the bank accounts it is paid out to. A UK account's
 * balance is managed on the website; any other is managed here.
 */
class SalesBalanceViewModel(val user: User, private val userRepository: UserRepository = AXSSDK.user) : BaseViewModel() {
    class Data(val user: User, val balance: Double, val isManageable: Boolean, val manager: AccountManager?)

    enum class Notification { AccountAdded, MoneyTransferred, AccountRemovalError }

    val data = LoadableLiveData<Data>(null)
    val notificationData = AppLiveData<Notification?>(null)
    val axsUrl: String get() = user.getRegion().axsWebUrl

    init {
        // Loading starts as soon as the model is created, before any screen observes it.
        reload()
    }

    fun reload() = data.load(scope) {
        // When the balance call returns no data, the block yields null instead of a Data.
        userRepository.getBalance(user).data?.let {
            // UK balances are managed on the website, so they get no AccountManager and no edit
            // mode.
            val manageable = user.getRegion() != RegionData.UK
            Data(user, it.balance, manageable, if (manageable) AccountManager(user, it.balance, it.bankAccounts) else null)
        }
    }

    fun onBalanceTransferredAction() = notifyAndReload(Notification.MoneyTransferred)

    fun onCardAddedAction() = notifyAndReload(Notification.AccountAdded)

    fun clearNotification() {
        notificationData.value = null
    }

    private fun notifyAndReload(notification: Notification) {
        notificationData.value = notification
        reload()
    }

    /** The bank accounts of a manageable balance: the edit mode, in which accounts are chosen and deleted. */
    inner class AccountManager(val user: User, val balance: Double, val bankAccounts: List<UserBankAccount>) {
        /**
         * Each reload builds a new AccountManager, so the selection does not survive a reload.
         */
        private val selected = mutableSetOf<UserBankAccount>()

        /** The number of changes so far: it emits at each change. */
        val state = AppLiveData(0)
        var isEditMode = false
            private set
        val hasBankAccounts: Boolean get() = bankAccounts.isNotEmpty()
        val canTransfer: Boolean get() = balance > 0
        val canDeleteSelected: Boolean get() = selected.isNotEmpty()

        fun startEdit() = setEditMode(true)

        fun stopEdit() {
            selected.clear()
            setEditMode(false)
        }

        fun isAccountSelected(account: UserBankAccount) = account in selected

        fun setAccountSelected(account: UserBankAccount, selected: Boolean) {
            // The counter moves only when the set actually changed, so selecting the same account
            // twice emits once.
            if (if (selected) this.selected.add(account) else this.selected.remove(account)) state.value += 1
        }

        /** Deletes the chosen accounts, then reads the balance again. */
        fun deleteSelected() {
            // A copy is taken so that selection changes made during the deletion do not alter it.
            val accounts = selected.toList()
            scope.launch {
                // The deletions run one after another, and all of them run before any result is
                // checked. Any number of failures raises a single banner.
                if (accounts.map { userRepository.deleteBankAccount(user, it) }.any { it.data == null }) {
                    notificationData.value = Notification.AccountRemovalError
                }
                // The balance is read again whether or not every deletion succeeded.
                reload()
            }
        }

        private fun setEditMode(on: Boolean) {
            isEditMode = on
            // The counter is bumped even when the mode is unchanged, so observers redraw on every
            // start or stop.
            state.value += 1
        }
    }
}
