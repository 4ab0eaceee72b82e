/*
 * Carries one nullable payment id, which is null by default.
 */
package com.briretia.commonbiz.network

data class CreatePaymentResp(
    val paymentId: String? = null
)
