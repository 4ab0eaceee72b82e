/*
 * Holds an account number, a bank code, a user id and an optional force-bind flag, each nullable.
 */
package com.briretia.commonbiz.network

data class BindBankAccountReq(
    val bankAccountNumber: String? = null,
    val bankCode: String? = null,
    val userId: String? = null,
    val forceBind: Boolean? = null
)
