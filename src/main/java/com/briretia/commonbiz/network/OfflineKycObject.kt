/*
 * What a KYC step's web page is told when it asks for its KYC info (fetchKYCModuleInfo): the
 * application it belongs to, and which of the user's data the page and its module may show.
 */
package com.briretia.commonbiz.network

data class OfflineKycObject(
    val applicationInfo: OfflineKycExtraObject? = null,
    val dataTransparency: Map<String, Any?>? = null,
    val extraTransparency: Map<String, Any?>? = null,
)
