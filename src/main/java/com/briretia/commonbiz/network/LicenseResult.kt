package com.briretia.commonbiz.network

/** A liveness SDK licence the backend issued, which the SDK checks before a detection. */
data class LicenseResult(val license: String? = null)
