package com.briretia.commonbiz.network

/**
 * The extra of a KYC submit answer: where a broken flow goes on (kycFlowExtra.redirectUrl) and
 * the analytics data to report.
 */
data class KYCSubmitExtra(
    val kycFlowExtra: KycFlowExtra? = null,
    val buryData: Map<String, Any?>? = null
) {
    data class KycFlowExtra(val redirectUrl: String? = null)
}
