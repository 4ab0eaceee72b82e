/*
 * Loads deals page by page for the current type and exposes them through LiveData. fetchDeals
 * starts a request on the IO dispatcher only when more pages may exist and none is in flight. The
 * success, failure and start callbacks on the repository flow update the shared offset, loading
 * and hasMore state. Each new page is numbered and added to one accumulated list, which is posted
 * whole along with a loading, empty, content or error view state. Completed requests are reported
 * to analytics with the current offset.
 */
package com.briretia.paylater.moudle.deals.ui.viewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.briretia.commonbiz.mvvm.base.BaseViewModel
import com.briretia.commonbiz.network.Deals
import com.briretia.core.analytics.ActionCallback
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.network.vo.asResource
import com.briretia.core.network.vo.onFailure
import com.briretia.core.network.vo.onStart
import com.briretia.core.network.vo.onSuccess
import com.briretia.core.utils.ToastType
import com.briretia.core.utils.ToastUtils
import com.briretia.paylater.moudle.deals.data.DealsRepo
import com.dylanc.loadinghelper.ViewType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import proto.ActionOuterClass
import proto.EventOuterClass.StatusMessage

class DealsViewModel(private val repo: DealsRepo) : BaseViewModel() {
    /**
     * Number of deals loaded so far, sent as the page offset and reset to the list size after each
     * non-null success.
     */
    private var offset = 0
    private var loading = false
    var type: String = ""

    val loadingState = MutableLiveData(ViewType.LOADING)
    private val deals: MutableList<Deals> = mutableListOf()
    val dealsLiveData = MutableLiveData<List<Deals>>()
    private var hasMore = true

    private fun trackRequestResult(
        statusCode: StatusMessage.Status,
        error: String? = null,
    ) {
        AnalyticsTracker.track(
            ActionOuterClass.Action.DealsRequestResult,
            statusMessage = ActionCallback(statusCode, error),
            params = mapOf("offSet" to offset.toString())
        )
    }

    fun fetchDeals() {
        // Blocks a second request while one is running, and stops paging for good once an empty
        // page has set hasMore to false.
        if (hasMore && !loading) {
            loading = true
            viewModelScope.launch(Dispatchers.IO) {
                repo.fetchDeals(offset, type)
                    .asResource()
                    .onSuccess { data ->
                        loading = false
                        data?.let {
                            if (data.isNotEmpty()) {
                                // Number the new items after the ones already loaded
                                data.forEachIndexed { index, deal ->
                                    deal.dataIndex = offset + index
                                }
                                deals.addAll(data)
                            } else {
                                // An empty page marks the end of the data, so later fetchDeals
                                // calls do nothing.
                                hasMore = false
                            }
                            // With offset 20 and a page of 10, the items get dataIndex 20 to 29
                            // and offset becomes 30.
                            offset = deals.size
                            // postValue is needed because this runs on the IO dispatcher, and the
                            // whole accumulated list is posted, not just the new page.
                            dealsLiveData.postValue(deals)
                            loadingState.postValue(if (deals.isEmpty()) ViewType.EMPTY else ViewType.CONTENT)
                            // The offset reported here is the value already updated to the new
                            // list size.
                            trackRequestResult(StatusMessage.Status.Success)
                        } ?: run {
                            // A null payload shows the empty view and is not reported to
                            // analytics.
                            loadingState.postValue(ViewType.EMPTY)
                        }
                    }
                    .onFailure { _, error, message ->
                        loading = false
                        // The full error view appears only when nothing has been shown yet.
                        // Otherwise the loaded deals stay visible and a toast reports the failure.
                        if (deals.isEmpty()) {
                            loadingState.postValue(ViewType.ERROR)
                        } else {
                            ToastUtils.show(message, ToastType.FAIL)
                        }
                        trackRequestResult(StatusMessage.Status.Failure, error)
                    }
                    .onStart {
                        loading = true
                        // Only the first load shows the loading view, so later pages load behind
                        // the current content.
                        if (deals.isEmpty()) {
                            loadingState.postValue(ViewType.LOADING)
                        }
                    }.collect()
            }
        }
    }
}
