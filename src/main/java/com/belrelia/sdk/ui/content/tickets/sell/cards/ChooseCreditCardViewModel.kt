package com.belrelia.sdk.ui.content.tickets.sell.cards

import com.belrelia.sdk.core.AXSSDK
import com.belrelia.sdk.core.models.AXSCreditCard
import com.belrelia.sdk.core.models.AXSOrder
import com.belrelia.sdk.core.models.AXSTicket
import com.belrelia.sdk.ui.base.template.BaseViewModel
import com.belrelia.sdk.ui.base.utils.LoadableLiveData
import com.belrelia.sdk.ui.content.tickets.Tickets
import com.belrelia.sdk.ui.content.tickets.details.listed.ListingDetailsViewModel
import com.belrelia.sdk.ui.content.tickets.sell.Sell
import com.belrelia.sdk.ui.content.tickets.sell.cards.add.AddCreditCardViewModel

/**
 * The choice of the card that pays the fees of selling [selectedTickets] of [order] with [options]: the
 * user's cards, the first chosen, or the one the user adds here.
 */
class ChooseCreditCardViewModel(
    val order: AXSOrder,
    val options: Sell.Options,
    private val selectedTickets: Collection<AXSTicket>,
    private val onNotificationAction: ((Tickets.Notification) -> Unit)?
) : BaseViewModel() {
    val cards = LoadableLiveData<List<AXSCreditCard>>(null)
    /**
     * The choice is kept in the model so it survives the list being rebuilt.
     */
    var chosenCardId: String? = null

    init {
        reloadCards()
    }

    /**
     * With no data, cards holds null and the fragment lists no cards.
     */
    fun reloadCards() = cards.load(scope) { AXSSDK.user.tickets.getCards().executeAsync().data?.toList() }

    /** The add card screen's model: the card it adds is the one chosen. */
    fun addCardModel() = AddCreditCardViewModel { card ->
        chosenCardId = card.id
        // The cards are reloaded so the new card appears in the list, already chosen.
        reloadCards()
    }

    /** The listing's preview, paid with [card]. */
    fun listingModel(card: AXSCreditCard) =
        ListingDetailsViewModel(ListingDetailsViewModel.Mode.Preview(options, card.id, card), selectedTickets, options.selectedTicketsIds, onNotificationAction)
}
