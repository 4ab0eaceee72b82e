/*
 * Wraps two ApiService calls in cold flows, so each request runs only when the returned flow is
 * collected and emits that call's single response.
 */
package com.briretia.paylater.moudle.favorites

import com.briretia.core.network.ApiFactory
import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.FavoriteMerchantBrandReq
import kotlinx.coroutines.flow.flow

class FavoriteRepo(private val apiFactory: ApiFactory) {

    /**
     * Calls apiFactory.create on every use instead of holding a service instance.
     */
    fun api() = apiFactory.create(ApiService::class.java)

    fun fetchFavoriteList() =
        flow {
            emit(api().getFavoriteMerchantBrands())
        }

    fun getFavoriteResult(MerchantBrand: FavoriteMerchantBrandReq) =
        flow {
            emit(api().favoriteMerchantBrand(MerchantBrand))
        }
}
