package com.briretia.paylater.moudle.kyc

import com.briretia.commonbiz.network.CreditApplicationResult
import com.briretia.commonbiz.network.PaymentConfig
import com.briretia.core.analytics.ActionCallback
import com.briretia.core.analytics.EventHelper
import com.briretia.core.utils.JsonUtils
import proto.ActionOuterClass.Action

object KycAnalytics {
    /**
     * Shared by all callers of this object; only trackLeaveClick reads or writes it.
     */
    private var lastTrackTime: Long = 0

    fun trackCreditFlowResult(
        callback: ActionCallback,
        creditFlowType: String?,
        config: PaymentConfig? = null,
        applyPaymentStatus: String? = null,
        creditFlowResult: Any? = null
    ) {
        val action = Action.CreditApplicationFlowResult
        val map = mapOf(
            "creditFlowType" to creditFlowType,
            "creditFlowResult" to (if (creditFlowResult != null) JsonUtils.toJson(creditFlowResult) else null),
            "userStatus" to applyPaymentStatus.toString(),
            "paymentMethodType" to (config?.paymentMethodLinkedArray()?.joinToString(",") ?: "")
        )
        EventHelper.trackEvent(
            action = action,
            statusMessage = callback,
            attributes = map,
            isBury = true,
        )
    }

    fun trackLeaveClick(moduleName: String?, businessLine: String?) {
        val currentTime = System.currentTimeMillis()
        // Drops clicks within 500 ms of the last tracked one: clicks at 1000, 1300 and 1600 ms log
        // at 1000 and 1600. The time is only updated after tracking, so a dropped click does not
        // extend the window.
        if (currentTime - lastTrackTime < 500) return
        EventHelper.trackEvent(
            action = Action.ATOME_APP_DEBUG,
            attributes = mapOf(
                "rd_action" to "kyc_flow_leave_click",
                "rd_module_name" to moduleName.toString(),
                "rd_business_line" to businessLine.toString()
            ),
            isBury = true
        )
        lastTrackTime = currentTime
        
    }

    fun trackFlowStart(creditFlowType: String?, moduleSize: Int?, businessLine: String?) {
        EventHelper.trackEvent(
            action = Action.ATOME_APP_DEBUG,
            attributes = mapOf(
                "rd_action" to "kyc_flow_start",
                "creditFlowType" to creditFlowType.toString(),
                "rd_module_size" to moduleSize.toString(),
                "rd_business_line" to businessLine.toString()
            ),
            isBury = true
        )
    }

    fun trackSubmitResult(
        callback: ActionCallback,
        creditApplicationId: String?,
        creditApplicationResult: CreditApplicationResult?,
        flowType: String?,
        isFinal: Boolean,
        formStep: String,
        hasFormStep: Boolean,
        moduleName: String?,
        businessLine: String?
    ) {
        val map = mutableMapOf(
            "creditApplicationId" to creditApplicationId,
            "creditOrderStatus" to creditApplicationResult?.creditOrderStatus,
            "increaseCreditOrderId" to creditApplicationResult?.increaseCreditOrderId,
            "flowType" to flowType.toString(),
            "finalSubmit" to isFinal.toString(),
            "rd_module_name" to moduleName.toString(),
            "rd_business_line" to businessLine.toString(),
            "businessLine" to businessLine.toString(),
        )
        // Without hasFormStep the formStep key is left out entirely.
        if (hasFormStep) map["formStep"] = formStep

        EventHelper.trackEvent(Action.SubmitResult, statusMessage = callback, attributes = map, isBury = true)
    }

    fun trackFlowSuccess(creditFlowType: String?, moduleSize: Int?, businessLine: String?) {
        EventHelper.trackEvent(
            action = Action.ATOME_APP_DEBUG,
            attributes = mapOf(
                "rd_action" to "kyc_flow_success",
                "creditFlowType" to creditFlowType.toString(),
                "rd_module_size" to moduleSize.toString(),
                "rd_business_line" to businessLine.toString()
            ),
            isBury = true
        )
    }

    fun trackReloadResult(reloadResult: Any?) {
        // A null result sends no event.
        if(reloadResult != null) {
            EventHelper.trackEvent(
                action = Action.ReloadCreditApplicationFlowResult,
                attributes = mapOf("reloadResult" to
                    JsonUtils.toJson(reloadResult))

            )
        }
    }
}
