/*
 * The sheet's title shows the voucher count from the activity-scoped MerchantWebViewModel, 0 when
 * the info or its count is null.
 */
package com.briretia.paylater.widget.webview.ui.sheet

import android.view.View
import androidx.fragment.app.activityViewModels
import com.briretia.commonbiz.R
import com.briretia.core.utils.StringUtils
import com.briretia.paylater.moudle.web.MerchantWebViewModel

/** The vouchers the merchant offers: how many the merchant info counts. */
class MerchantRewardsPagesBottomSheet : MerchantListSheet() {

    private val viewModel: MerchantWebViewModel by activityViewModels()

    override fun title() = StringUtils.getString(
        R.string.web_merchant_vouchers, viewModel.getOnlineMerchantInfo()?.totalPromoCount ?: 0
    )

    /**
     * With no rows, the sheet shows only its title.
     */
    override fun rows(): List<Pair<String, ((View) -> Unit)?>> = emptyList()
}
