/*
 * A KYC web module's failed submission: the backend's code and message.
 */
package com.briretia.commonbiz.network

data class OfflineKycSubmitError(val code: String? = null, val message: String? = null)
