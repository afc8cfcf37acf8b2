package com.belrelia.sdk.ui.content.tickets.sell.cards

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.belrelia.sdk.core.models.AXSCreditCard
import com.belrelia.sdk.ui.R

object Cards {
    /** How a card type is shown: its name, and its logo where one is drawn (none is: the name alone shows). */
    class CardTypeData(@StringRes val titleRes: Int, @DrawableRes val iconRes: Int? = null)

    fun getCardTypeData(type: AXSCreditCard.Type) = CardTypeData(when (type) {
        AXSCreditCard.Type.Visa -> R.string.axs_credit_card_visa
        AXSCreditCard.Type.MasterCard -> R.string.axs_credit_card_master_card
        AXSCreditCard.Type.Amex -> R.string.axs_credit_card_amex
        AXSCreditCard.Type.Discover -> R.string.axs_credit_card_discover
        AXSCreditCard.Type.Unknown -> R.string.axs_credit_card_unknown
    })
}
