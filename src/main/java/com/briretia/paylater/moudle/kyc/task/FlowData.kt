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
    val originalExtra: Map<String, Any?>? = null,
) {
    val userInfo get() = creditApplicationFlow?.userInfo
}

/**
 * One page of the KYC flow: the backend module it collects and submits, how its web page is shown,
 * which personal-info sub page it is, and whether leaving it asks the user to stay.
 */
data class FlowPageData(
    val module: CreditApplicationModule?,
    val webOfflinePageExtra: WebOfflinePageExtra? = null,
    val personalInfoPageData: PersonalInfoPageData? = null,
    val shouldRetainUser: Boolean? = null,
)

/** The title and UI style a KYC web page is opened with. */
data class WebOfflinePageExtra(val title: String? = null, val uiStyle: String? = null)

/** Where a personal-info page sits among the personal-info sub pages. */
data class PersonalInfoPageData(val personalInfoModuleIndex: Int? = null)
