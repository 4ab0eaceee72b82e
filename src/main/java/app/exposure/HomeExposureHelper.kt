/*
 * Routes the base exposure helper's per-item hooks on the home list to caller-supplied lambdas. It
 * picks the lambda by the item's runtime type: reward wrappers, banner containers and task-list
 * entries on exposure, and only task-list entries on slide-skip. The item type value goes straight
 * to the base class constructor.
 */
package app.exposure

import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.RecyclerView
import com.briretia.commonbiz.network.RewardInfoWrapper
import com.briretia.core.analytics.PageInfo
import com.briretia.paylater.moudle.main.data.`object`.BannerContainer
import com.briretia.paylater.moudle.merchant.ui.adapter.provider.TaskListVo
import com.briretia.paylater.widget.RecyclerViewExposureHelper
import com.chad.library.adapter.base.BaseQuickAdapter

class HomeExposureHelper@JvmOverloads constructor(
    recyclerView: RecyclerView,
    adapter: BaseQuickAdapter<*, *>,
    lifecycleCoroutineScope: LifecycleCoroutineScope,
    private val analytics: PageInfo?,
    private val onRewardItemObserve: (position: Int, observeProportion: String) -> Unit,
    private val onBannerItemObserve: () -> Unit,
    private val onTaskListItemObserve: (position: Int, observeProportion: String) -> Unit,
    private val onTaskListItemSkipObserve: (position: Int, duration: Long, observeProportion: String) -> Unit,
    private val itemType: Int,
) : RecyclerViewExposureHelper(recyclerView, adapter, lifecycleCoroutineScope,itemType) {

    /**
     * Safe cast that yields null for any other type, so the matching apply block below is skipped
     * instead of throwing.
     */
    private fun Any.toRewardInfoWrapper() = this as? RewardInfoWrapper

    private fun Any.toBannerContainer() = this as? BannerContainer

    private fun Any.toTaskListVo() = this as? TaskListVo


    /**
     * The three checks are independent and none returns early, so every type test runs for each
     * item. The banner lambda gets no position or proportion, only the signal that a container was
     * seen.
     */
    override fun onItemExposed(item: Any, position: Int, observeProportion: String) {
        item.toRewardInfoWrapper()?.apply { onRewardItemObserve.invoke(position, observeProportion) }
        item.toBannerContainer() ?.apply { onBannerItemObserve.invoke() }
        item.toTaskListVo()?.apply { onTaskListItemObserve.invoke(position, observeProportion) }
    }

    /**
     * Slide-skip is reported only for task-list entries; reward and banner items produce nothing
     * here.
     */
    override fun onItemSlideSkip(item: Any, position: Int, duration: Long, observeProportion: String) {
        item.toTaskListVo()?.apply { onTaskListItemSkipObserve.invoke(position, duration, observeProportion) }
    }
}
