package com.briretia.commonbiz.network

data class UserInfoForBuryPoint(
    val id: String? = null,
    val type: String? = null,
    val businessLine: String? = null,
    val creditApplicationId: String? = null,
    val entryPoint: String? = null,
    val paymentId: String? = null,
    val showReturnKycLandingPage: Boolean? = null,
    /** The AppsFlyer events of this application's flow. */
    val event: KycEventNames? = null,
    /** The user's details the last submit answered with. */
    var userInfo: Map<String, Any?>? = null,
    var increaseCreditOrderId: String? = null,
    val dataTransparencyMap: Map<String, Any?>? = null,
    /** The NDID flow's DOPA check answer and its whole submit answer. */
    var dopaResult: Map<String, Any?>? = null,
    var submitResult: com.briretia.core.network.data.ApiResponse<NDIDCreditApplicationResult>? = null,
) : java.io.Serializable {
    data class KycEventNames(val submitKycEventName: String? = null) : java.io.Serializable
}
