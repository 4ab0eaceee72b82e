/*
 * Binds merchant brand rows and sends product analytics for them. Rows are recycled, so convert
 * rebuilds each row completely from its brand. The follow button passes the wanted state and a
 * callback to onFollow. The view's tag records which brand the row shows right now, so an answer
 * that arrives after the row was reused for another brand leaves the button alone. Both tracking
 * methods send one event per product of the brand.
 */
package com.briretia.paylater.moudle.favorites

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.briretia.commonbiz.R
import com.briretia.commonbiz.network.MerchantBrand
import com.briretia.commonbiz.network.Sku
import com.briretia.core.analytics.AnalyticsTracker
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import proto.ActionOuterClass.Action

/**
 * Merchant brand rows: the name, a Follow / Following button (when [showFollow]) and the brand's
 * products. A row tap goes to [onClick]; the button asks [onFollow] for the opposite of the
 * current state and shows the state the backend answers; a product tap goes to [onSkuClick].
 */
class MerchantBrandRecordAdapter(
    private val showFollow: Boolean,
    private val onClick: (MerchantBrand, Int) -> Unit,
    private val onFollow: (MerchantBrand, (Boolean) -> Unit, Boolean) -> Unit,
    private val onSkuClick: (MerchantBrand, Sku, Int) -> Unit,
) : BaseQuickAdapter<MerchantBrand, BaseViewHolder>(R.layout.item_merchant_brand_record) {

    init {
        // The row's position is passed to onClick along with its brand, so the caller can report
        // the brand's place in the list.
        setOnItemClickListener { _, _, position -> onClick(getItem(position), position) }
    }

    override fun convert(holder: BaseViewHolder, item: MerchantBrand) {
        holder.setText(R.id.merchant_name, item.displayName)
        val follow = holder.getView<TextView>(R.id.follow_btn)
        follow.visibility = if (showFollow) TextView.VISIBLE else TextView.GONE
        // A null isFavorite shows as not followed, the same as false.
        showFollowState(follow, item.isFavorite == true)
        // The tag is compared by identity in the follow callback, so it must be reset on every
        // bind.
        follow.tag = item
        follow.setOnClickListener {
            // The state asked for is the opposite of the current one. For example, isFavorite true
            // asks for false, and isFavorite null or false asks for true.
            onFollow(item, { followed -> if (follow.tag === item) showFollowState(follow, followed) }, item.isFavorite != true)
        }
        val skus = holder.getView<LinearLayout>(R.id.sku_list)
        // Old product views are removed first, or a reused row would keep the products of the
        // brand it showed before.
        skus.removeAllViews()
        item.skus.orEmpty().forEachIndexed { index, sku ->
            val skuView = LayoutInflater.from(context).inflate(R.layout.item_search_sku, skus, false) as TextView
            skuView.text = sku.name
            // The index counts within this brand's products, not the adapter position.
            skuView.setOnClickListener { onSkuClick(item, sku, index) }
            skus.addView(skuView)
        }
    }

    private fun showFollowState(view: TextView, followed: Boolean) {
        // isSelected is set alongside the text, so the button's drawable states can style the
        // followed state.
        view.setText(if (followed) R.string.search_following else R.string.search_follow)
        view.isSelected = followed
    }

    /** The products shown under a brand that came into view. */
    fun trackExposure(item: MerchantBrand, position: Int, observeProportion: String) {
        // A brand with no products sends no event.
        item.skus.orEmpty().forEach { sku ->
            AnalyticsTracker.track(
                Action.SKUObserve,
                params = mapOf("merchantBrandId" to item.id, "merchantBrandIndex" to position, "skuId" to sku.id, "observeProportion" to observeProportion),
            )
        }
    }

    /**
     * Sends the same per-product event with the time the row stayed in view, for rows the user
     * scrolled past.
     */
    fun trackSlideSkip(item: MerchantBrand, position: Int, duration: Long, observeProportion: String) {
        item.skus.orEmpty().forEach { sku ->
            AnalyticsTracker.track(
                Action.SKUSlideSkipObserve,
                params = mapOf(
                    "merchantBrandId" to item.id, "merchantBrandIndex" to position, "skuId" to sku.id,
                    "duration" to duration, "observeProportion" to observeProportion,
                ),
            )
        }
    }
}
