/*
 * A KYC web module's failed submission: the backend's code and message, and the page's extra text
 * (what it would show for the error).
 */
package com.briretia.commonbiz.network

data class OfflineKycSubmitError(val code: String? = null, val message: String? = null, val extra: String? = null)
