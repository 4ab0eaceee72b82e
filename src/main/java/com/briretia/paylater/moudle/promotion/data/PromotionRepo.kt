/*
 * Wraps promotion and voucher API calls in cold flows. On each collection, a flow gets an
 * ApiService from the factory, makes one request and emits the response. Nothing runs until a
 * collector starts. Errors from the call reach the collector.
 */
package com.briretia.paylater.moudle.promotion.data

import com.briretia.core.network.ApiFactory
import com.briretia.commonbiz.network.ApiService
import com.briretia.commonbiz.network.ApplyPromotionReq
import com.briretia.commonbiz.network.ClaimVoucherReq
import kotlinx.coroutines.flow.flow

class PromotionRepo(val apiFactory: ApiFactory) {

    /**
     * Sends mode "DISPLAY". confirmPromotion sends the same fields with "APPLY", so a change to
     * the request fields must be made in both.
     */
    fun previewPromotion(
        paymentId: String,
        selectedPromotionIds: List<String>,
        promoCode: String?,
        atomePlusPoints: Int?,
        paymentMethodType: String?,
        aaclubPaymentInstrumentId: String?
    ) = flow {
        // create is called again on every collection, not once for each repo.
        val service = apiFactory.create(ApiService::class.java)
        emit(
            service.applyVoucher(
                ApplyPromotionReq(
                    paymentId,
                    "DISPLAY",
                    selectedPromotionIds,
                    promoCode,
                    atomePlusPoints,
                    paymentMethodType,
                    aaclubPaymentInstrumentId
                )
            )
        )
    }

    fun confirmPromotion(
        paymentId: String,
        selectedPromotionIds: List<String>,
        promoCode: String?,
        atomePlusPoints: Int?,
        paymentMethodType: String?,
        aaclubPaymentInstrumentId: String?
    ) = flow {
        val service = apiFactory.create(ApiService::class.java)
        emit(
            service.applyVoucher(
                ApplyPromotionReq(
                    paymentId,
                    "APPLY",
                    selectedPromotionIds,
                    promoCode,
                    atomePlusPoints,
                    paymentMethodType,
                    aaclubPaymentInstrumentId
                )
            )
        )
    }

    /**
     * offset and limit go unchanged to the history endpoint and are not checked here, the same as
     * in voucherList.
     */
    fun voucherHistory(offset: Int, limit: Int) = flow {
        val service = apiFactory.create(ApiService::class.java)
        emit(service.getVoucherHistory(offset, limit))
    }

    fun voucherList(offset: Int, limit: Int) = flow {
        val service = apiFactory.create(ApiService::class.java)
        emit(service.getVoucherList(offset, limit))
    }

    fun claimVoucher(campaignId: String) = flow {
        val service = apiFactory.create(ApiService::class.java)
        // The claim body always carries the fixed type "VOUCHER_SELECTION". Only the campaign id
        // changes between calls.
        emit(service.claimCampaignReward(campaignId, ClaimVoucherReq("VOUCHER_SELECTION")))
    }
}
