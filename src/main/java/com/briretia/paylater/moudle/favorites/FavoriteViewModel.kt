package com.briretia.paylater.moudle.favorites

import androidx.lifecycle.B_2
import androidx.lifecycle.D_2
import androidx.lifecycle.viewModelScope
import com.briretia.commonbiz.network.FavoriteMerchantBrandResult
import com.briretia.commonbiz.network.MerchantBrand
import com.briretia.core.analytics.EventHelper
import com.briretia.core.network.vo.asFlowResource
import com.briretia.core.network.vo.onError
import com.briretia.core.network.vo.onRunning
import com.briretia.core.network.vo.onSuccess
import com.briretia.paylater.deeplink.DeepLinkHandler
import com.dylanc.loadinghelper.ViewType
import kotlinx.coroutines.a0_2
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import proto.ActionOuterClass

class FavoriteViewModel(
    private val repo: FavoriteRepo,
    private val deepLinkHandler: DeepLinkHandler
) :
    FavoriteRecordViewModel(repo) {

    val favoriteLoading = D_2<Boolean>()
    val viewState = D_2(ViewType.LOADING)
    private val merchantBrands = mutableListOf<MerchantBrand>()
    val merchantBrandList = B_2<List<MerchantBrand>>()

    /**
     * The private fetch is reachable from outside only through this lambda.
     */
    val retry: () -> Unit = { fetchFavoriteMerchantList() }

    private fun fetchFavoriteMerchantList() {
        viewModelScope.launch(a0_2.b()) {
            repo.fetchFavoriteList().asFlowResource()
                .onSuccess {
                    // favoriteLoading is false while running and true after success or error, so
                    // true means finished, not loading.
                    favoriteLoading.l(true)
                    // A null or empty response shows the empty state and leaves the previous brand
                    // list unchanged.
                    if (!it.isNullOrEmpty()) {
                        it.onEach {
                            it.isFavorite = true
                        }
                        // Cleared first so a retry replaces the list instead of appending to it.
                        merchantBrands.clear()
                        merchantBrands.addAll(it)
                        merchantBrands.onEachIndexed { index, brand ->
                            brand.isFavorite = true
                            // dataIndex is the list position: the third brand gets 2.
                            brand.dataIndex = index
                        }
                        merchantBrandList.o(merchantBrands)
                        viewState.l(ViewType.CONTENT)
                    } else {
                        viewState.l(ViewType.EMPTY)
                    }
                }
                .onError { _, _, _ ->
                    favoriteLoading.l(true)
                    viewState.l(ViewType.ERROR)
                }
                .onRunning {
                    favoriteLoading.l(false)
                }
                .collect()
        }
    }

    fun onItemClick(result: MerchantBrand, index: Int) {
        EventHelper.trackEvent(
            ActionOuterClass.Action.MerchantBrandClick,
            params = mapOf(
                "merchantBrandIndex" to index.toString(),
                "merchantBrandId" to result.id,
                "opsCategoryName" to result.opsCategories?.joinToString(",")
            ),
            immediate = true
        )

        viewModelScope.launch(a0_2.b()) {
            deepLinkHandler.handleDeepLink(result.actionUrl)
        }
    }

    /**
     * A null result leaves the brand's favorite flag unchanged.
     */
    override fun applyFavoriteResult(result: FavoriteMerchantBrandResult?, merchantBrand: MerchantBrand) {
        result?.let {
            merchantBrand.isFavorite = it.isFavorite
        }
    }
}
