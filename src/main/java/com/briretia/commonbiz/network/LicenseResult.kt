package com.briretia.commonbiz.network

/** The licence key the backend issues for a vendor SDK (the liveness SDK, the IQA scanner), checked before use. */
data class LicenseResult(val license: String? = null)
