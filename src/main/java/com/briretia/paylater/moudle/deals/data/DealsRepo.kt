/*
 * Wraps one deals request in a cold Flow, so the deals service is called again, with the given
 * offset and type, each time the flow is collected.
 */
package com.briretia.paylater.moudle.deals.data

import com.briretia.commonbiz.network.Deals
import com.briretia.core.network.ApiFactory
import com.briretia.core.network.data.ApiResponse
import api.DealsService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class DealsRepo(private val apiFactory: ApiFactory) {
    fun fetchDeals(offset: Int?, type: String): Flow<ApiResponse<List<Deals>>> =
        flow { emit(apiFactory.create(DealsService::class.java).getDeals(offset = offset, type = type)) }
}
