package com.briretia.commonbiz.network

/** The outcome of confirming an order: the order, the server's message and its extra. */
data class ConfirmOrderResult(
    val order: Order?,
    val message: String?,
    val extra: Any? = null
)
