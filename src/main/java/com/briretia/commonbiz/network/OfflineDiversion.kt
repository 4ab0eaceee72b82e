package com.briretia.commonbiz.network

/** The offline/diversion request: the signed-in user's id picks the versions rolled out to them. */
data class OfflineDiversion(val tenantId: String? = null)
