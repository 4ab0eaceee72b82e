/*
 * Holds one nullable email string, in the same way CheckEmail does.
 */
package com.briretia.commonbiz.network

data class EmailValidateReq(
    val email: String? = null
)
