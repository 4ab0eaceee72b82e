package com.briretia.commonbiz.network

/**
 * Server-side app configuration from api/global-config.
 */
data class GlobalConfig(
    val locationFetchTimeout: Int? = null,
    val barcodePayment: Boolean? = null,
    val qrSupportRules: List<QrSupportRule>? = null,
    val isLoyaltyHomeShow: Boolean? = null,
    val shareChannelList: List<ShareChannelGroupDTO>? = null
)
