package com.briretia.commonbiz.network

data class CreditApplicationResult(
    val creditOrderStatus: String? = null,
    val increaseCreditOrderId: String? = null,
    val modules: List<CreditApplicationModule>? = null,
    val userInfo: UserInfoForBuryPoint? = null
)
