/*
 * A KYC web module's accepted submission: the backend's result and its extra data.
 */
package com.briretia.commonbiz.network

data class OfflineKycSubmitResult(val submitResult: String? = null, val submitResultExtra: Map<String, Any?>? = null)
