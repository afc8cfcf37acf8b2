package com.belrelia.sdk.ui.content.tickets.sell.cards

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.belrelia.sdk.core.models.AXSCreditCard
import com.belrelia.sdk.ui.R

object Cards {
    /** How a card type is shown: its name, and its logo where one is drawn (an unknown type has none: the name alone shows). */
    class CardTypeData(@StringRes val titleRes: Int, @DrawableRes val iconRes: Int? = null)

    /**
     * This when is an expression over the enum, so a new card type will not compile until it gets
     * a case here.
     */
    fun getCardTypeData(type: AXSCreditCard.Type) = when (type) {
        AXSCreditCard.Type.Visa -> CardTypeData(R.string.axs_credit_card_visa, R.drawable.axs_ic_credit_card_visa)
        AXSCreditCard.Type.MasterCard -> CardTypeData(R.string.axs_credit_card_master_card, R.drawable.axs_ic_credit_card_master_card)
        AXSCreditCard.Type.Amex -> CardTypeData(R.string.axs_credit_card_amex, R.drawable.axs_ic_credit_card_amex)
        AXSCreditCard.Type.Discover -> CardTypeData(R.string.axs_credit_card_discover, R.drawable.axs_ic_credit_card_discover)
        /**
         * No icon is given here, so iconRes stays null.
         */
        AXSCreditCard.Type.Unknown -> CardTypeData(R.string.axs_credit_card_unknown)
    }
}
