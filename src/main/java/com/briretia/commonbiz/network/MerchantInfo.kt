package com.briretia.commonbiz.network

/** A merchant as api/merchants/{id} answers it: its name, cover picture and currency. */
data class MerchantInfo(
    val id: String? = null,
    val name: String? = null,
    val coverUrl: String? = null,
    val currency: String? = null
)
