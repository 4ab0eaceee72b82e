package com.briretia.paylater.moudle.merchant.ui.viewModel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.briretia.commonbiz.mvvm.base.BaseViewModel
import com.briretia.commonbiz.network.Sku
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.network.vo.asFlowResource
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onSuccess
import com.briretia.paylater.moudle.merchant.data.MerchantRepo
import com.dylanc.loadinghelper.ViewType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import proto.ActionOuterClass.Action

/**
 * A merchant's products, [PAGE_SIZE] a page, in the order [sortType] (LATEST, POPULARITY, PRICE)
 * and, for PRICE, [priceSort] (ASC or DESC) pick. [page] is the page [skuList] last delivered:
 * 0 replaces the list, a later one is appended. A failed page is asked for again by the next load;
 * a reset (a new sort) starts again from page 0.
 */
class NewSkuViewModel(private val merchantRepo: MerchantRepo) : BaseViewModel() {
    var merchantBrandId: String = ""
    val viewState = MutableLiveData<ViewType>()
    val sortType = MutableLiveData<String>()
    val priceSort = MutableLiveData<String>()
    val skuList = MutableLiveData<List<Sku>>()
    var page = 0
        private set
    private var nextPage = 0
    private var firstPageShown = false
    private var loading = false
    private var generation = 0

    fun loadSkus(resetPage: Boolean, showLoading: Boolean) {
        if (resetPage) {
            nextPage = 0
            firstPageShown = false
            generation++
        } else if (loading || (nextPage > 0 && !firstPageShown)) {
            // One load at a time, and no next page before the first is on screen.
            return
        }
        loading = true
        val requested = nextPage
        if (showLoading && requested == 0) viewState.value = ViewType.LOADING
        val sort = sortType.value ?: "LATEST"
        val order = if (sort == "PRICE") priceSort.value else null
        val asked = generation
        viewModelScope.launch(Dispatchers.IO) {
            merchantRepo.fetchNewMerchantSkuList(merchantBrandId, requested * PAGE_SIZE, PAGE_SIZE, sort, order)
                .asFlowResource()
                .onSuccess { skus ->
                    // The page and its list are set together on the main thread, where the list's
                    // observer reads the page; a page of an order since replaced is dropped.
                    withContext(Dispatchers.Main) {
                        if (asked != generation) return@withContext
                        loading = false
                        nextPage = requested + 1
                        page = requested
                        val list = skus.orEmpty()
                        if (requested == 0) viewState.value = if (list.isEmpty()) ViewType.EMPTY else ViewType.CONTENT
                        skuList.value = list
                    }
                }
                .onError { _, _, _ ->
                    withContext(Dispatchers.Main) {
                        if (asked != generation) return@withContext
                        loading = false
                        if (requested == 0) viewState.value = ViewType.ERROR
                    }
                }
                .collect()
        }
    }

    /** The first page is on screen; later loads append. */
    fun markPageLoaded() {
        firstPageShown = true
    }

    fun recordSkuClick(sku: Sku, position: Int) {
        AnalyticsTracker.track(
            Action.SKUClick,
            params = mapOf(
                "merchantBrandId" to merchantBrandId, "SKUId" to sku.id, "SKUIndex" to position,
                "sortType" to sortType.value,
            ),
            immediately = true,
        )
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
