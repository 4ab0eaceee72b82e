/*
 * Sends the KYC flow's analytics events through trackEvent. Result, submit and reload events go
 * under their own actions; flow start, success, leave-click and bury-data records go as debug
 * events. Most nullable inputs are turned to text with toString, so a null arrives as the text
 * "null", while object payloads are serialised to JSON. The only shared state is the time of the
 * last leave-click, used to drop repeated clicks.
 */
package com.briretia.paylater.moudle.kyc

import com.briretia.commonbiz.network.CreditApplicationResult
import com.briretia.commonbiz.network.PaymentConfig
import com.briretia.core.analytics.ActionCallback
import com.briretia.core.analytics.trackEvent
import com.briretia.core.utils.JsonUtils
import proto.ActionOuterClass.Action

object KycAnalytics {
    /**
     * Time in ms of the last leave-click sent; it starts at zero, so the first click passes the
     * 500 ms check.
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
        // creditFlowType stays null when absent, but userStatus becomes the text "null";
        // paymentMethodType is the linked method types joined by commas, or empty without a
        // config.
        val map = mapOf(
            "creditFlowType" to creditFlowType,
            "creditFlowResult" to (if (creditFlowResult != null) JsonUtils.toJson(creditFlowResult) else null),
            "userStatus" to applyPaymentStatus.toString(),
            "paymentMethodType" to (config?.paymentMethodLinkedArray()?.joinToString(",") ?: "")
        )
        trackEvent(
            action = action,
            callback = callback,
            extras = map
        )
    }

    fun trackLeaveClick(moduleName: String?, businessLine: String?) {
        val currentTime = System.currentTimeMillis()
        // Drops a click within 500 ms of the last one sent: a click at 1,300 ms after one sent at
        // 1,000 ms is skipped and does not move the timer.
        if (currentTime - lastTrackTime < 500) return
        trackEvent(
            action = Action.ATOME_APP_DEBUG,
            extras = mapOf(
                "rd_action" to "kyc_flow_leave_click",
                "rd_module_name" to moduleName.toString(),
                "rd_business_line" to businessLine.toString()
            )
        )
        lastTrackTime = currentTime
        
    }

    fun trackFlowStart(creditFlowType: String?, moduleSize: Int?, businessLine: String?) {
        trackEvent(
            action = Action.ATOME_APP_DEBUG,
            extras = mapOf(
                "rd_action" to "kyc_flow_start",
                "creditFlowType" to creditFlowType.toString(),
                "rd_module_size" to moduleSize.toString(),
                "rd_business_line" to businessLine.toString()
            )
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
        // Both result fields stay null without a result; the business line is sent twice, under
        // rd_business_line and businessLine.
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
        // formStep is sent only when hasFormStep is set.
        if (hasFormStep) map["formStep"] = formStep

        trackEvent(Action.SubmitResult, callback = callback, extras = map
        )
    }

    fun trackFlowSuccess(creditFlowType: String?, moduleSize: Int?, businessLine: String?) {
        trackEvent(
            action = Action.ATOME_APP_DEBUG,
            extras = mapOf(
                "rd_action" to "kyc_flow_success",
                "creditFlowType" to creditFlowType.toString(),
                "rd_module_size" to moduleSize.toString(),
                "rd_business_line" to businessLine.toString()
            )
        )
    }

    fun trackReloadResult(reloadResult: Any?) {
        // A null result sends nothing.
        if(reloadResult != null) {
            trackEvent(
                action = Action.ReloadCreditApplicationFlowResult,
                extras = mapOf("reloadResult" to
                    JsonUtils.toJson(reloadResult))

            )
        }
    }

    /** The analytics data a submit answer carries (its extra's buryData), as a debug record. */
    fun trackBuryData(buryData: Map<String, Any?>?) {
        buryData ?: return
        // Each value is sent as its text, null values stay null; a null map sends nothing.
        trackEvent(Action.ATOME_APP_DEBUG, extras = buryData.mapValues { it.value?.toString() })
    }
}
