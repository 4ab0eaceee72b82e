package com.briretia.commonbiz.network

/**
 * Body of a campaign reward claim; the one value names where the claim was made
 * ("MERCHANT_HOMEPAGE", "VOUCHER_SELECTION").
 */
data class ClaimVoucherReq(
    val source: String? = null
)
