package com.belrelia.sdk.ui.content.tickets.upcoming.empty

import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.models.UserPreference
import com.belrelia.sdk.ui.base.template.BaseViewModel

/** The user shown when there is no upcoming event: the account, and its mobile ID member if it has one. */
class NoUpcomingEventsViewModel : BaseViewModel() {
    /**
     * Read afresh on each access, so all three follow the current profile.
     */
    val userProfile: UserPreference? get() = AXSSDK.user.getProfile()
    /**
     * False when there is no profile or it has no linked users.
     */
    val hasFSAccount: Boolean get() = !userProfile?.linkedUsers.isNullOrEmpty()
    val userImage: String? get() = userProfile?.linkedUsers?.firstOrNull()?.image
}
