/*
 * Rebuilds the card radio list on every emission of the model's cards and keeps the choice in the
 * model's chosenCardId, so it survives the rebuild. Adding a card navigates away with a model
 * whose callback selects the new card and reloads the list. Continue navigates only for a card
 * that is in the loaded list.
 */
package com.belrelia.sdk.ui.content.tickets.sell.cards

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import com.belrelia.sdk.ui.R
import com.belrelia.sdk.ui.base.template.BaseFragment
import com.belrelia.sdk.ui.base.utils.getNavController
import com.belrelia.sdk.ui.base.utils.lazyViewModel
import com.belrelia.sdk.ui.base.utils.ext.makeVisibleOrInvisible

/** Lists the user's cards to choose the one that pays the fees of a listing, or adds one; then previews the listing. */
internal class ChooseCreditCardFragment : BaseFragment() {
    private val model: ChooseCreditCardViewModel by lazyViewModel()

    init {
        configureFragment {
            layout = R.layout.axs_sell_choose_card_fragment
            title = R.string.axs_choose_credit_card_title
            homeIcon = R.drawable.axs_ic_toolbar_back
            botBarVisible = false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<RadioGroup>(R.id.axsChooseCreditCardList)
        val next = view.findViewById<Button>(R.id.axsChooseCreditCardContinueBtn)
        // Every emission clears and re-adds all buttons, so a reload after adding a card cannot
        // leave stale rows.
        model.cards.observe(viewLifecycleOwner) { state ->
            view.findViewById<View>(R.id.axsChooseCreditCardProgress).makeVisibleOrInvisible(state.isLoading)
            list.removeAllViews()
            val cards = state.data.orEmpty()
            // Only fills an empty choice, so a card picked earlier or one just added stays chosen
            // across reloads.
            model.chosenCardId = model.chosenCardId ?: cards.firstOrNull()?.id
            cards.forEach { card ->
                list.addView(RadioButton(context).apply {
                    // RadioGroup needs distinct child ids to keep only one button checked.
                    id = View.generateViewId()
                    text = getString(R.string.axs_credit_card_title_format, getString(Cards.getCardTypeData(card.type).titleRes), card.lastDigits)
                    isChecked = card.id == model.chosenCardId
                    setOnClickListener { model.chosenCardId = card.id }
                })
            }
            // Continue stays disabled while there are no cards and nothing has been chosen.
            next.isEnabled = model.chosenCardId != null
        }
        view.findViewById<Button>(R.id.axsChooseCreditCardAddBtn).setOnClickListener {
            getNavController().navigate(R.id.action_axs_choose_credit_card_to_add_credit_card, model.addCardModel())
        }
        next.setOnClickListener {
            // Does nothing when the chosen id is not among the loaded cards.
            model.cards.data?.firstOrNull { it.id == model.chosenCardId }?.let {
                getNavController().navigate(R.id.action_axs_choose_credit_card_to_listing_details, model.listingModel(it))
            }
        }
    }
}
