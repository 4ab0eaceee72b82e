/*
 * Loads the user's bills from BillsRepo, turns each raw item into a display row through
 * OrderItemMapper, and publishes the rows, the loading state and a card-active flag through
 * LiveData for the screen. Within this class, fetchOrdersData is called only through retryAction,
 * and its results arrive in the onSuccess and onError handlers of the resource flow. The orders
 * list is reused across fetches. shouldTrackAnalytics is cleared after the first completed fetch,
 * so the EnterBills event is sent at most once.
 */
package com.briretia.paylater.moudle.main.ui.viewModel

import billitems.OverdueBill
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.briretia.commonbiz.mvvm.base.BaseViewModel
import com.briretia.commonbiz.user.UserRepo
import com.briretia.core.analytics.ActionCallback
import com.briretia.core.analytics.trackEvent
import com.briretia.core.network.data.ApiResponse
import com.briretia.core.network.vo.asFlowResource
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onSuccess
import com.briretia.paylater.moudle.main.data.BillsRepo
import com.briretia.paylater.moudle.main.data.OrderItemMapper
import com.dylanc.loadinghelper.ViewType
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import proto.ActionOuterClass.Action
import proto.EventOuterClass.StatusMessage.Status

class BillsViewModel(
    private val billsRepo: BillsRepo,
    private val userRepo: UserRepo
) : BaseViewModel() {

    val loadFinished = MutableLiveData<Boolean>()
    val ordersLiveData = MediatorLiveData<List<Any>>()
    val atomeCardActive = MutableLiveData(false)
    /**
     * Cleared and refilled on each success. On error it keeps the rows from the last successful
     * load.
     */
    private var orders: MutableList<Any> = ArrayList()
    val viewTypeLiveData = MutableLiveData<ViewType>(ViewType.LOADING)
    val retryAction = { fetchOrdersData() }
    var shouldTrackAnalytics: Boolean = true

    private fun fetchOrdersData() {
        viewModelScope.launch {
            billsRepo.ordersFlow(
            ).asFlowResource(
            ).onSuccess { data ->
                orders.clear()
                loadFinished.value = true
                data?.let {
                    data.forEachIndexed { i, _ ->
                        val prevItem = if (i < data.size - 1) data[i + 1] else null
                        // Items the mapper returns null for are dropped, so orders can be shorter
                        // than data.
                        OrderItemMapper.mapOrderItem(
                            data[i],
                            i,
                            data.size,
                            prevItem
                        )?.let {
                            orders.add(it)
                        }
                    }
                    // The isEmpty extra is based on the mapped rows, not on the raw item count.
                    if (shouldTrackAnalytics) {
                        if (orders.isNotEmpty()) {
                            if (shouldTrackAnalytics) {
                                trackEvent(
                                    Action.EnterBills,
                                    callback = ActionCallback(Status.Success),
                                    extras = mapOf("isEmpty" to "false")
                                )
                            }
                        } else {
                            trackEvent(
                                Action.EnterBills,
                                callback = ActionCallback(Status.Success),
                                extras = mapOf("isEmpty" to "true")
                            )
                        }
                    }
                }
                // This is cleared even when data is null, so a null first payload sends no
                // EnterBills event and later fetches never send one.
                shouldTrackAnalytics = false
                // The flag is true only when the user has at least one card and some mapped row is
                // an OverdueBill.
                if (!userRepo.getUserInfo()?.cardInfoList.isNullOrEmpty()) {
                    atomeCardActive.value = orders.firstOrNull { it is OverdueBill } != null
                } else {
                    atomeCardActive.value = false
                }
                ordersLiveData.value = orders
                viewTypeLiveData.value = if (orders.size > 0) ViewType.CONTENT else ViewType.EMPTY
            }.onError { _, code, message ->
                loadFinished.value = true
                // A failed refresh leaves previously loaded rows on screen instead of switching to
                // the error view.
                if (orders.size == 0) {
                    viewTypeLiveData.value = ViewType.ERROR
                }
                if (shouldTrackAnalytics) {
                    trackEvent(
                        Action.EnterBills,
                        callback = ActionCallback(Status.Failure, message, code),
                        extras = mapOf("isEmpty" to "true")
                    )
                }
                shouldTrackAnalytics = false
            }.collect()
        }
    }

    /**
     * Rewraps each card response as an ApiResponse with the same code, message and extra, always
     * passing true as the third argument.
     */
    suspend fun isAtomeCardActive() = userRepo.atomeCardFlow().map {
        ApiResponse.of(it.code, it.message, true, it.extra)
    }
}
