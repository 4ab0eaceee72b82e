/*
 * Wraps each ApiService request in a cold flow that emits the single response once collected.
 * Every method obtains a fresh service from apiFactory at collection time, so collecting a flow
 * again repeats the request, and a failing call surfaces as an exception to the collector. The
 * companion holds process-wide follow state that any screen can post to and observe.
 */
package com.briretia.paylater.moudle.merchant.data

import com.briretia.core.network.ApiFactory
import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.ClaimVoucherReq
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.flow.flow

class MerchantRepo(private val apiFactory: ApiFactory) {
    fun deleteVisitHistory() = flow {
        emit(apiFactory.create(ApiService::class.java).deleteHistories())
    }

    /**
     * Null coordinates are passed through unchanged to getMerchantBrandInfo.
     */
    fun fetchMerchantInfoV5(merchantBrandId: String, latitude: String?, longitude: String?) = flow {
        emit(
            apiFactory.create(ApiService::class.java)
                .getMerchantBrandInfo(merchantBrandId, latitude, longitude)
        )
    }

    fun fetchNewMerchantInfo(merchantBrandId: String) = flow {
        emit(
            apiFactory.create(ApiService::class.java)
                .getMerchantBrand(merchantBrandId)
        )
    }

    /**
     * Paging arguments go to getProducts as offset then limit, whereas merchantBrands below passes
     * limit before offset, so match each call's own order.
     */
    fun fetchNewMerchantSkuList(
        merchantBrandId: String?,
        offset: Int,
        limit: Int,
        sortBy: String?,
        order: String?
    ) = flow {
        emit(
            apiFactory.create(ApiService::class.java).getProducts(
                merchantBrandId, offset, limit, sortBy, order
            )
        )
    }

    fun claimReward(taskId: String) = flow {
        emit(apiFactory.create(ApiService::class.java).claimTaskReward(taskId))
    }

    fun claimTask(taskId: String) = flow {
        emit(apiFactory.create(ApiService::class.java).claimTask(taskId))
    }

    /**
     * Every claim from here sends the fixed ClaimVoucherReq value MERCHANT_HOMEPAGE alongside the
     * campaign id.
     */
    fun claimVoucher(campaignId: String) = flow {
        emit(
            apiFactory.create(ApiService::class.java)
                .claimCampaignReward(
                    campaignId,
                    ClaimVoucherReq("MERCHANT_HOMEPAGE")
                )
        )
    }

    fun category(id: String) = flow { emit(apiFactory.create(ApiService::class.java).getCategory(id)) }

    fun fetchOfflineOutlets(merchantId: String) = flow {
        emit(apiFactory.create(ApiService::class.java).getOfflineOutlets(merchantId))
    }

    fun fetchVisitHistory() = flow {
        emit(apiFactory.create(ApiService::class.java).getHistoryGroups())
    }

    fun merchantBrands(categoryId: String, limit: Int, offset: Int) = flow {
        emit(
            apiFactory.create(ApiService::class.java)
                .getMerchantBrandsByCategory(categoryId, limit, offset)
        )
    }

    companion object {
        /**
         * Kept private so only postFavoriteUpdate can write it; observers see the read-only
         * favoriteUpdateEvent view.
         */
        private val favoriteUpdates = MutableLiveData<Map<String, Any?>>()

        /**
         * A follow or unfollow of a merchant brand, for every screen that lists it:
         * MERCHANT_ID and MERCHANT_FOLLOW_ACTION (true when followed).
         */
        val favoriteUpdateEvent: LiveData<Map<String, Any?>> = favoriteUpdates

        /**
         * postValue may be called from any thread; several posts before the main thread runs can
         * collapse into only the latest map reaching observers.
         */
        fun postFavoriteUpdate(merchantId: String, follow: Boolean) {
            favoriteUpdates.postValue(mapOf("MERCHANT_ID" to merchantId, "MERCHANT_FOLLOW_ACTION" to follow))
        }
    }
}
