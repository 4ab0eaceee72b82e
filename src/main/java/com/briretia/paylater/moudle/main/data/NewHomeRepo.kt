/*
 * Wraps three API calls in cold flows. Each flow creates the ApiService through the factory and
 * emits one response only when it is collected, and any failure reaches the collector.
 */
package com.briretia.paylater.moudle.main.data

import com.briretia.commonbiz.network.ApiService
import com.briretia.core.network.ApiFactory
import kotlinx.coroutines.flow.flow

class NewHomeRepo(
    private val apiFactory: ApiFactory,
) {
    fun fetchHomePageData(
        requestId: String,
        latitude: String,
        longitude: String,
    ) = flow {
        // The request ID and coordinates are passed through to the request unchanged.
        val data = apiFactory.create(ApiService::class.java).getHomePage(requestId, latitude, longitude)
        emit(data)
    }

    fun fetchCampaigns() = flow {
        val data = apiFactory.create(ApiService::class.java).fetchCampaigns()
        emit(data)
    }

    fun fetchHomePageMerchantBrands(
        limit: Int,
        offset: Int,
    ) = flow {
        val data = apiFactory.create(ApiService::class.java).getFavoriteMerchants(limit, offset)
        emit(data)
    }
}
