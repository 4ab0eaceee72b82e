/*
 * An auth code to save, together with its email category; both may be null.
 */
package com.briretia.commonbiz.network

data class SaveAuthCodeReq(
    val code: String? = null,
    val emailCategory: String? = null
)
