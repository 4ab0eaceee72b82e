package com.briretia.commonbiz.network

data class CreditApplicationResult(
    val creditOrderStatus: String? = null,
    val increaseCreditOrderId: String? = null,
    /** The flow's module groups after this submit, each a list of modules as the backend sends them. */
    val modules: List<List<Map<String, Any?>>>? = null,
    val userInfo: Map<String, Any?>? = null
)
