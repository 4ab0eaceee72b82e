/*
 * Shows one numbered row per banner in the merchant info of the shared MerchantWebViewModel, with
 * no tap action. Only the number of banners matters, not their content.
 */
package com.briretia.paylater.widget.webview.ui.sheet

import android.view.View
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import com.briretia.commonbiz.R
import com.briretia.core.utils.StringUtils
import com.briretia.paylater.moudle.web.MerchantWebViewModel

/** The merchant's promotions: one row for each banner of the merchant info. */
class MerchantPromotionBannersBottomSheet : MerchantListSheet() {

    /**
     * This is the same view model instance the host activity holds.
     */
    private val viewModel: MerchantWebViewModel by activityViewModels()

    override fun title() = StringUtils.getString(R.string.webview_card_promotion_and_rewards_tips)

    /**
     * Null info or banners gives no rows, while three banners give rows numbered 1, 2 and 3.
     */
    override fun rows(): List<Pair<String, ((View) -> Unit)?>> =
        viewModel.getOnlineMerchantInfo()?.banners.orEmpty().mapIndexed { index, _ ->
            StringUtils.getString(R.string.web_merchant_promotion, index + 1) to null
        }

    companion object {
        fun show(fragmentManager: FragmentManager) {
            MerchantPromotionBannersBottomSheet().show(fragmentManager, "MerchantPromotionBannersBottomSheet")
        }
    }
}
