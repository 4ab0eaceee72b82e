/*
 * Loads the favorite merchant brands, marks each one as a favorite and numbers it by position,
 * then shows the list and the screen state through LiveData. The load runs only through retry in
 * this class. merchantBrands holds the current list, and observers get a copy of it. Clicks are
 * logged to analytics and then passed to the deep link handler. applyFavoriteResult copies a
 * toggle result onto the brand it concerns.
 */
package com.briretia.paylater.moudle.favorites

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.briretia.commonbiz.network.FavoriteMerchantBrandResult
import com.briretia.commonbiz.network.MerchantBrand
import com.briretia.core.analytics.AnalyticsTracker
import com.briretia.core.network.vo.asFlowResource
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onRunning
import com.briretia.core.network.vo.onSuccess
import com.briretia.paylater.deeplink.DeepLinkHandler
import com.dylanc.loadinghelper.ViewType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import proto.ActionOuterClass

class FavoriteViewModel(
    private val repo: FavoriteRepo,
    private val deepLinkHandler: DeepLinkHandler
) :
    FavoriteRecordViewModel(repo) {

    val favoriteLoading = MutableLiveData<Boolean>()
    /**
     * Starts at LOADING so the screen shows a loader before the first result arrives. The load
     * later sets it to CONTENT, EMPTY or ERROR.
     */
    val viewState = MutableLiveData(ViewType.LOADING)
    private val merchantBrands = mutableListOf<MerchantBrand>()
    val merchantBrandList = MutableLiveData<List<MerchantBrand>>()

    /**
     * Exposed as a function value that calls the private load.
     */
    val retry: () -> Unit = { fetchFavoriteMerchantList() }

    private fun fetchFavoriteMerchantList() {
        // The load runs on Dispatchers.IO, so every LiveData update below must use postValue
        // rather than setValue.
        viewModelScope.launch(Dispatchers.IO) {
            repo.fetchFavoriteList().asFlowResource()
                .onSuccess {
                    // favoriteLoading is false while the request runs and true once it ends,
                    // whether it succeeds or fails.
                    favoriteLoading.postValue(true)
                    // A null or empty list shows the EMPTY state and leaves merchantBrands and
                    // merchantBrandList as they were.
                    if (!it.isNullOrEmpty()) {
                        it.onEach {
                            it.isFavorite = true
                        }
                        // Clearing first replaces the previous list instead of appending to it.
                        // For example, three brands get dataIndex 0, 1 and 2.
                        merchantBrands.clear()
                        merchantBrands.addAll(it)
                        merchantBrands.onEachIndexed { index, brand ->
                            brand.isFavorite = true
                            brand.dataIndex = index
                        }
                        // Posts a copy, so observers never hold the mutable backing list.
                        merchantBrandList.postValue(merchantBrands.toList())
                        viewState.postValue(ViewType.CONTENT)
                    } else {
                        viewState.postValue(ViewType.EMPTY)
                    }
                }
                .onError { _, _, _ ->
                    favoriteLoading.postValue(true)
                    viewState.postValue(ViewType.ERROR)
                }
                .onRunning {
                    favoriteLoading.postValue(false)
                }
                .collect()
        }
    }

    fun onItemClick(result: MerchantBrand, index: Int) {
        // The index is sent as a string, together with the brand id and the comma-joined ops
        // category names.
        AnalyticsTracker.track(
            ActionOuterClass.Action.MerchantBrandClick,
            params = mapOf(
                "merchantBrandIndex" to index.toString(),
                "merchantBrandId" to result.id,
                "opsCategoryName" to result.opsCategories?.joinToString(",")
            ),
            immediately = true
        )

        viewModelScope.launch(Dispatchers.IO) {
            // The deep link is resolved from the brand's actionUrl on the IO dispatcher.
            deepLinkHandler.handleDeepLink(result.actionUrl)
        }
    }

    override fun applyFavoriteResult(result: FavoriteMerchantBrandResult?, merchantBrand: MerchantBrand) {
        // A null result leaves the brand's flag unchanged. Otherwise the returned isFavorite value
        // is written onto the same brand object.
        result?.let {
            merchantBrand.isFavorite = it.isFavorite
        }
    }
}
