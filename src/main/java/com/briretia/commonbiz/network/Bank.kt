/*
 * Holds only an optional bank code, which is null when the field is absent.
 */
package com.briretia.commonbiz.network

data class Bank(
    val bankCode: String? = null
)
