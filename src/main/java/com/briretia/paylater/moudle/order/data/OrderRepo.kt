/*
 * Wraps order-related backend calls as cold flows: each method returns a flow that, once
 * collected, creates an ApiService from the injected ApiFactory and emits one response. The class
 * keeps no state of its own.
 */
package com.briretia.paylater.moudle.order.data

import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.SaveAuthCodeReq
import com.briretia.core.network.ApiFactory
import kotlinx.coroutines.flow.flow

class OrderRepo(
    private val apiFactory: ApiFactory
) {
    //查询物流信息是否存在
    fun getHasTracking(userId: String) = flow {
        emit(apiFactory.create(ApiService::class.java).getTrackingInfo(userId))
    }

    //获取用户邮箱授权信息
    fun getUserEmailAuthInfo(userId: String) = flow {
        emit(apiFactory.create(ApiService::class.java).getEmailAuthInfo(userId))
    }

    //获取订单详情
    fun orderDetails(orderID: String) = flow {
        emit(apiFactory.create(ApiService::class.java).getOrderDetail(orderID))
    }

    //保存授权码
    fun saveAuthCode(userId: String, code: String, emailCategory: String) = flow {
        // Code and category travel in the request body, while userId is passed to the call
        // separately.
        val bodyMap = SaveAuthCodeReq(
            code, emailCategory
        )
        emit(apiFactory.create(ApiService::class.java).saveAuthCode(userId, bodyMap))
    }

    /**
     * Like orderDetails, but calls the V2 detail endpoint.
     */
    fun fetchOrderDetails(orderID: String) = flow {
        emit(apiFactory.create(ApiService::class.java).getOrderDetailV2(orderID))
    }
}
