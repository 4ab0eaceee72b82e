package com.briretia.paylater.widget.webview.ui.sheet

import android.view.View
import androidx.fragment.app.FragmentManager
import com.briretia.commonbiz.R
import com.briretia.core.utils.StringUtils

/** Told to a user without the card who chose to pay with it: the card is needed first. */
class CardApplyBottomSheet : MerchantListSheet() {

    override fun title() = StringUtils.getString(R.string.web_merchant_card_apply)

    override fun rows(): List<Pair<String, ((View) -> Unit)?>> =
        listOf(StringUtils.getString(R.string.ok_upper) to { _: View -> })

    companion object {
        fun show(fragmentManager: FragmentManager) {
            CardApplyBottomSheet().show(fragmentManager, "CardApplyBottomSheet")
        }
    }
}
