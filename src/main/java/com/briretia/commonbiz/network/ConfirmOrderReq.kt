/*
 * Wraps the optional PaymentActionReq that is sent when an order is confirmed.
 */
package com.briretia.commonbiz.network

data class ConfirmOrderReq(
    val action: PaymentActionReq? = null
)
