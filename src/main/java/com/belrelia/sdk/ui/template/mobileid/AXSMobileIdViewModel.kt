package com.belrelia.sdk.ui.template.mobileid

import androidx.lifecycle.MutableLiveData
import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.models.flashseats.User
import com.belrelia.sdk.ui.base.template.BaseViewModel
import kotlinx.coroutines.launch

/**
 * The mobile ID members linked to the account, with their barcodes, read again on [reload].
 */
class AXSMobileIdViewModel : BaseViewModel() {
    /**
     * Starts from the cached profile, or from no members when there is none.
     */
    val users = MutableLiveData(AXSSDK.user.getProfile()?.linkedUsers.orEmpty())

    /** Whether the last reload succeeded. */
    val reloaded = MutableLiveData<Boolean>()

    /** Reads the members again: the backend gives each a fresh barcode. */
    fun reload() {
        scope.launch {
            val profile = AXSSDK.user.reloadAccount()
            // A failed reload keeps the members from before.
            profile?.let { users.value = it.linkedUsers.orEmpty() }
            // users is set before reloaded, so a reload listener runs with the new list already
            // set.
            reloaded.value = profile != null
        }
    }

    /** Gives the member [user] (with the others) a fresh barcode. */
    fun refresh(user: User) = reload()
}
