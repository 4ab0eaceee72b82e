package com.briretia.paylater.moudle.kyc.task

import com.briretia.commonbiz.network.CreditApplicationFlow
import com.briretia.commonbiz.network.CreditApplicationModule

/**
 * The KYC flow's data, shared by its pages through the flow engine: the credit application the
 * backend answered with, the module each page submits ([pageToModuleMap], by page id), values pages
 * hand on to later ones ([pageSharedData]) and the back points the flow went through.
 */
data class FlowData(
    val creditApplicationFlow: CreditApplicationFlow? = null,
    val pageToModuleMap: Map<String, FlowPageData>? = null,
    val flowReferenceId: String? = null,
    val paymentId: String? = null,
    val businessLine: String? = null,
    val webResultCallback: String? = null,
    val pageSharedData: MutableMap<String, Any?>? = mutableMapOf(),
    val backPointPathStack: List<String?>? = null,
) {
    val userInfo get() = creditApplicationFlow?.userInfo
}

/** One page of the KYC flow: the backend module it collects and submits. */
data class FlowPageData(val module: CreditApplicationModule?)
