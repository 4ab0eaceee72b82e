/*
 * Wraps one nullable email address string, which is null by default.
 */
package com.briretia.commonbiz.network

data class CheckEmail(
    val email: String? = null
)
