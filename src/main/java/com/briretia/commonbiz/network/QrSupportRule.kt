package com.briretia.commonbiz.network

/**
 * A QR rule of the global config: a scanned string that matches regex in full belongs to bizType.
 */
data class QrSupportRule(
    val regex: String? = null,
    val bizType: String? = null
)
