/*
 * The application a KYC step's web page belongs to: its payment, type and id, the step it is on
 * (event), the option lists of its module and the flow's extra data.
 */
package com.briretia.commonbiz.network

data class OfflineKycExtraObject(
    val paymentId: String? = null,
    val type: String? = null,
    val creditApplicationId: String? = null,
    val event: OfflinePageEvent? = null,
    val moduleList: Map<String, Any?>? = null,
    val extra: Map<String, Any?>? = null,
)
