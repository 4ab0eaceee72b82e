/*
 * Reports exposure and slide-skip of SKU items straight to AnalyticsTracker. Each event is tagged
 * with the fixed merchant brand id and the current tab and sort type. Tab and sort are mutable, so
 * one helper keeps working after the user switches tab or sorting. updateTabAndSort must run
 * before later events for them to carry the new values. Non-SKU items are ignored.
 */
package app.exposure

import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.RecyclerView
import com.briretia.commonbiz.network.Sku
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.analytics.PageInfo
import com.briretia.paylater.widget.RecyclerViewExposureHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import proto.ActionOuterClass

class SkuExposureHelper(
    recyclerView: RecyclerView,
    adapter: BaseQuickAdapter<*, *>,
    lifecycleCoroutineScope: LifecycleCoroutineScope,
    private val analytics: PageInfo?,
    private val merchantBrandId: String,
    private var tab: String = "newest",
    private var sortType: String? = null
) : RecyclerViewExposureHelper(recyclerView, adapter, lifecycleCoroutineScope) {

    /**
     * Safe cast; a null result skips tracking for that item.
     */
    private fun Any.toSku() = this as? Sku

    /**
     * SKUIndex comes from the position passed in by the base helper, not from an index stored on
     * the SKU.
     */
    override fun onItemExposed(item: Any, position: Int, observeProportion: String) {
        item.toSku()?.apply {
            AnalyticsTracker.track(ActionOuterClass.Action.SKUObserve, analytics,
                    params = mapOf(
                        "SKUIndex" to position.toString(),
                        "merchantBrandId" to merchantBrandId,
                        "SKUId" to id,
                        "modelVersion" to version,
                        "modelExtras" to extra,
                        "tab" to tab,
                        "sortType" to sortType,
                        "observeProportion" to observeProportion
                    )
            )
        }
    }

    /**
     * Sends the same fields as exposure, plus the duration as a string.
     */
    override fun onItemSlideSkip(item: Any, position: Int, duration: Long, observeProportion: String) {
        item.toSku()?.apply {
            AnalyticsTracker.track(ActionOuterClass.Action.SKUSlideSkipObserve, analytics,
                    params = mapOf(
                        "SKUIndex" to position.toString(),
                        "merchantBrandId" to merchantBrandId,
                        "SKUId" to id,
                        "modelVersion" to version,
                        "modelExtras" to extra,
                        "duration" to duration.toString(),
                        "tab" to tab,
                        "sortType" to sortType,
                        "observeProportion" to observeProportion
                    )
            )
        }
    }

    /**
     * Replaces both values together. Passing null for sortType clears it, so later events send a
     * null sortType. The tab starts as "newest" until this is called.
     */
    fun updateTabAndSort(tab: String, sortType: String?) {
        this.tab = tab
        this.sortType = sortType
    }
}
