package com.briretia.commonbiz.network

data class UserInfoForBuryPoint(
    val id: String? = null,
    val type: String? = null,
    val businessLine: String? = null,
    val creditApplicationId: String? = null,
    val entryPoint: String? = null,
    val paymentId: String? = null,
    val showReturnKycLandingPage: Boolean? = null,
    val dataTransparencyMap: Map<String, Any?>? = null
)
