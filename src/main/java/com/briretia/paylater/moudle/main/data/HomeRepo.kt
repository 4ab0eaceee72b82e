/*
 * Wraps three service calls in cold flows: each flow, when collected, builds the service from the
 * factory, makes one request and emits its one result.
 */
package com.briretia.paylater.moudle.main.data

import com.briretia.core.network.ApiFactory
import com.briretia.commonbiz.network.ApiService
import kotlinx.coroutines.flow.flow

class HomeRepo(
    private val apiFactory: ApiFactory
) {

    fun fetchCampaigns() = flow {
        emit(apiFactory.create(ApiService::class.java).fetchCampaigns())
    }

    fun fetchMerchantContainers() = flow {
        emit(apiFactory.create(ApiService::class.java).getMultiContainers("BANNER_ICON_SKU"))
    }

    /**
     * limit and offset go to the request unchanged, since this class keeps no paging state.
     */
    fun fetchRecommendations(limit: Int, offset: Int) =
        flow {
            emit(
                apiFactory.create(ApiService::class.java).getMerchantRecommendations(limit, offset)
            )
        }
}
