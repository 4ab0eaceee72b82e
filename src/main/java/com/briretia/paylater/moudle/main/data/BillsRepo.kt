package com.briretia.paylater.moudle.main.data

import com.briretia.commonbiz.network.ApiService
import com.briretia.core.network.ApiFactory
import kotlinx.coroutines.flow.flow

/** The signed-in user's orders (api/orders), asked for anew on each collection. */
class BillsRepo(private val apiFactory: ApiFactory) {
    fun ordersFlow() = flow {
        emit(apiFactory.create(ApiService::class.java).getOrders())
    }
}
