/*
 * Maps each data object's class to a view type number, renders each type through a registered
 * provider, and sizes grid cells so only type 1 takes half a row. The click and exposure callbacks
 * go to the division and banner providers. The same type numbers are read by the span lookup and
 * by ItemSpacingDecoration.
 */
package recommend.ui

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.briretia.commonbiz.network.ItemTypeTitle
import com.briretia.commonbiz.network.MerchantBannerItem
import com.briretia.commonbiz.network.MerchantHomePageDivision
import com.briretia.commonbiz.network.RecommendedMerchantBrand
import com.briretia.commonbiz.network.RecommendedSectionItem
import com.briretia.paylater.moudle.payment.result.ui.adapter.PaymentResultBannersWrapper
import com.chad.library.adapter.base.BaseProviderMultiAdapter

class RecommendMultiAdapter(
    onDivisionClick: (Any?, Any?) -> Unit,
    onDivisionExpose: (Any?) -> Unit,
    onBannerExpose: (Any?, Any?) -> Unit,
) : BaseProviderMultiAdapter<Any>() {

    /**
     * BaseProviderMultiAdapter picks the provider whose view type equals getItemType's result for
     * the row.
     */
    init {
        addItemProvider(TitleItemProvider())
        addItemProvider(ImageLoader())
        addItemProvider(MerchantBrandProvider())
        addItemProvider(ConditionLogger())
        addItemProvider(MerchantDivisionProvider(onDivisionClick, onDivisionExpose))
        addItemProvider(PaymentResultBannersProvider(onBannerExpose))
    }

    override fun getItemType(data: List<Any>, position: Int): Int {
        val data = data[position]
        return when (data) {
            is ItemTypeTitle -> {
                0
            }
            is RecommendedMerchantBrand -> {
                1
            }
            is MerchantHomePageDivision -> {
                11
            }
            is PaymentResultBannersWrapper -> {
                12
            }
            is MerchantBannerItem -> {
                13
            }
            is RecommendedSectionItem -> {
                14
            }
            else -> {
                1
            }
        }
    }
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The layout manager is read at attach time, so it must be set before this adapter is
        // attached for the lookup to be installed.
        val layoutManager = recyclerView.layoutManager
        if (layoutManager is GridLayoutManager) {
            layoutManager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // Type 1 takes one span and every other type two, which fills a whole row on a
                    // two-span grid.
                    return if (getItemViewType(position) == 1) 1 else 2
                }
            })

        }
    }
}
