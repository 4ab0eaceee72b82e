/*
 * Wraps one nullable card-number string, which is null by default.
 */
package com.briretia.commonbiz.network

data class CardNoReq(
    val cardNo: String? = null
)
