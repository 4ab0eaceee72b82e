/*
 * Where a KYC step's web page is, for the events the page reports: the venture, the analytics
 * session, and the flow's step and the module's sub page.
 */
package com.briretia.commonbiz.network

data class OfflinePageEvent(
    val venture: String? = null,
    val paymentId: String? = null,
    val actionId: String? = null,
    val lineType: String? = null,
    val currentStepNum: String? = null,
    val currentSubPageNum: String? = null,
)
