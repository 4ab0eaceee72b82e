package com.briretia.commonbiz.network

/** The order statuses the app tells apart ([Order.status]). */
object OrderStatus {
    const val pending = "PENDING"
}
