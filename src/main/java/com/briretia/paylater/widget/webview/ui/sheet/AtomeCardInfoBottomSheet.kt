/*
 * Shows a sheet with one row, the card's productLine (empty text when null), and no tap action.
 * show stores the card in the arguments bundle under KEY_CARD, where the card getter reads it
 * back.
 */
package com.briretia.paylater.widget.webview.ui.sheet

import android.view.View
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import com.briretia.commonbiz.R
import com.briretia.commonbiz.user.AtomeCardInfo
import com.briretia.core.utils.StringUtils

/** The card the user chose to pay the merchant with. */
class AtomeCardInfoBottomSheet : MerchantListSheet() {

    /**
     * Read from the arguments on each use, so the sheet needs the bundle that show sets.
     */
    private val card get() = requireArguments().getSerializable(KEY_CARD) as AtomeCardInfo

    override fun title() = StringUtils.getString(R.string.web_merchant_card_info)

    override fun rows(): List<Pair<String, ((View) -> Unit)?>> = listOf(card.productLine.orEmpty() to null)

    companion object {
        private const val KEY_CARD = "cardInfo"

        fun show(fragmentManager: FragmentManager, cardInfo: AtomeCardInfo) {
            AtomeCardInfoBottomSheet().apply {
                arguments = bundleOf(KEY_CARD to cardInfo)
            }.show(fragmentManager, "AtomeCardInfoBottomSheet")
        }
    }
}
