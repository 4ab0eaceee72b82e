/*
 * Turns exposure and slide-skip events from the merchant list into either caller callbacks or
 * direct analytics events. For each item, the optional callbacks are tried first in a fixed order:
 * deals group, banner list, task group, then top config. The first callback that is set and
 * matches the item's type takes the event and, except for top config, returns. Items no callback
 * claims fall through to built-in tracking. Single deals, merchant brands (direct or wrapped in a
 * recommendation or merchant data) and broadcasts are sent to AnalyticsTracker with the page info.
 * Brand events also carry the location ops category id.
 */
package app.exposure

import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.RecyclerView
import com.briretia.commonbiz.network.Banner
import com.briretia.commonbiz.network.Broadcast
import com.briretia.commonbiz.network.Deals
import com.briretia.commonbiz.network.MerchantBrand
import com.briretia.commonbiz.network.Recommendation
import com.briretia.commonbiz.network.TopConfig
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.analytics.PageInfo
import com.briretia.paylater.moudle.main.data.`object`.BannerContainer
import com.briretia.paylater.moudle.merchant.data.MerchantData
import com.briretia.paylater.widget.RecyclerViewExposureHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import model.DealsGroup
import model.TaskGroup
import proto.ActionOuterClass

/***
 * 列表项曝光、滑过
 */
open class MerchantExposureHelper(
    recyclerView: RecyclerView,
    adapter: BaseQuickAdapter<*, *>,
    lifecycleCoroutineScope: LifecycleCoroutineScope,
    private val analytics: PageInfo?,
    private val locationOpsCategoryId: String? = null,
    private val onBannerListObserver: ((List<Any?>, String) -> Unit)? = null,
    private val onBannerListSkipObserver: ((List<Any?>, String, Long) -> Unit)? = null,
    private val onDealsObserver: ((Any) -> Unit)? = null,
    private val onDealsSlideSkipObserver: ((Any, Long) -> Unit)? = null,
    private val onTaskObserver: ((Any) -> Unit)? = null,
    private val onTaskSkipObserver: ((Any, Long) -> Unit)? = null,
    private val onTopConfigObserver: ((Any) -> Unit)? = null,
) : RecyclerViewExposureHelper(recyclerView, adapter, lifecycleCoroutineScope) {

    /**
     * Reduces the three item shapes that carry a brand to the brand itself, so exposure and skip
     * tracking share one parameter map. Any other type gives null, which skips brand tracking.
     */
    private fun Any.toMerchantBrand() =
        when (this) {
            is MerchantBrand -> this
            is Recommendation -> merchantBrand
            is MerchantData -> merchantBrand
            else -> null
        }

    /**
     * A single Banner becomes a one-element list and a container yields its banners, so the banner
     * callbacks always receive a list. A null result means the item is not treated as a banner.
     */
    private fun Any.toBannerList(): List<Any?>? {
        return when (this) {
            is Banner -> listOf(this)
            is BannerContainer -> banners
            else -> null
        }
    }

    /**
     * Callbacks are checked in order, and each match returns early, so a set deals-group callback
     * keeps later handlers from seeing those items. When a callback is not set, this method does
     * not track deals groups, banners or task groups at all.
     */
    override fun onItemExposed(item: Any, position: Int, observeProportion: String) {
        onDealsObserver?.apply {
            if (item is DealsGroup?) {
                invoke(item)
                return
            }
        }

        onBannerListObserver?.apply {
            val bannerList = item.toBannerList()
            if (bannerList != null) {
                invoke(bannerList, observeProportion)
                return
            }
        }
        onTaskObserver?.apply {
            if (item is TaskGroup) {
                invoke(item)
                return
            }
        }
        // Unlike the branches above, a matched top config does not return, so the item still goes
        // through the type checks below.
        onTopConfigObserver?.apply {
            if (item is TopConfig) {
                invoke(item)
            }
        }
        // The index is sent as a string. When modelExtras is null, both model keys carry null
        // values.
        if (item is Deals) {
            // deal 曝光
            AnalyticsTracker.track(
                ActionOuterClass.Action.DealsObserve,
                analytics,
                params = mapOf(
                    "dealsId" to item.id,
                    "dealsName" to item.name,
                    "dealsIndex" to item.dataIndex.toString(),
                    "modelExtras" to item.modelExtras?.extra,
                    "modelVersion" to item.modelExtras?.version,
                    "observeProportion" to observeProportion
                )
            )
            return
        }

        // A brand whose dataIndex is -1 throws instead of being tracked, so every list that shows
        // brands must assign a real index before exposure. The exception leaves this hook
        // uncaught.
        item.toMerchantBrand()?.apply {
            if (dataIndex == -1) {
                throw RuntimeException("MerchantBrand.dataIndex 值不能为-1")
            }
            AnalyticsTracker.track(
                ActionOuterClass.Action.MerchantBrandObserve,
                analytics,
                params = mapOf(
                    "merchantBrandId" to id,
                    "merchantBrandIndex" to dataIndex.toString(),
                    "modelVersion" to modelExtras?.version,
                    "modelExtras" to modelExtras?.extra,
                    "promotionTag" to promoString,
                    "opsCategoryName" to opsCategories?.joinToString(","), //所属 ops_category，多个用 "," 分隔
                    "inStoreLabel" to this.hasOfflineMerchant.toString(),
                    "locationOpsCategoryId" to locationOpsCategoryId,
                    "toMerchantWebShow" to this.isToWebShow.toString(),
                    "observeProportion" to observeProportion
                )
            )
        }
        // No return follows the brand block, so this check is still reached. It reports the
        // call-to-action content and the broadcast id.
        if (item is Broadcast) {
            AnalyticsTracker.track(
                ActionOuterClass.Action.AnnouncementDisplay,
                analytics,
                params = mapOf(
                    "message" to item.cta.content,
                    "broadcastId" to item.id,
                )
            )
        }

    }

    /**
     * Mirrors onItemExposed for slide-skips and adds the duration. There is no top-config or
     * broadcast branch here, so those items produce nothing on skip.
     */
    override fun onItemSlideSkip(item: Any, position: Int, duration: Long, observeProportion: String) {
        onDealsSlideSkipObserver?.apply {
            if (item is DealsGroup) {
                invoke(item, duration)
                return
            }
        }
        // The banner skip callback receives the list, then the proportion, then the duration, in
        // that order.
        onBannerListSkipObserver?.apply {
            val bannerList = item.toBannerList()
            if (bannerList != null) {
                invoke(bannerList, observeProportion, duration)
                return
            }
        }
        onTaskSkipObserver?.apply {
            if (item is TaskGroup) {
                invoke(item, duration)
                return
            }
        }
        // Same deal fields as on exposure, plus the duration rendered as a string.
        if (item is Deals) {
            AnalyticsTracker.track(
                ActionOuterClass.Action.DealsSlideSkipObserve,
                analytics,

                params = mapOf(
                    "dealsId" to item.id,
                    "dealsName" to item.name,
                    "dealsIndex" to item.dataIndex.toString(),
                    "modelExtras" to item.modelExtras?.extra,
                    "modelVersion" to item.modelExtras?.version,
                    "duration" to duration.toString(),
                    "observeProportion" to observeProportion
                )
            )
            return
        }
        item.toMerchantBrand()?.apply {
            // Same -1 guard as on exposure, so a brand without an index fails on skip as well.
            if (dataIndex == -1) {
                throw RuntimeException("MerchantBrand.dataIndex 值不能为-1")
            }
            AnalyticsTracker.track(
                ActionOuterClass.Action.MerchantBrandSlideSkipObserve,
                analytics,
                params = mapOf(
                    "merchantBrandId" to id,
                    "merchantBrandIndex" to dataIndex.toString(),
                    "modelVersion" to modelExtras?.version,
                    "modelExtras" to modelExtras?.extra,
                    "promotionTag" to promoString,
                    "opsCategoryName" to opsCategories?.joinToString(","), //所属 ops_category，多个用 "," 分隔
                    "inStoreLabel" to this.hasOfflineMerchant.toString(),
                    "locationOpsCategoryId" to locationOpsCategoryId,
                    "duration" to duration.toString(),
                    "toMerchantWebShow" to this.isToWebShow.toString(),
                    "observeProportion" to observeProportion
                )
            )
        }

    }
}
