/*
 * Serializable holder of alg and enc strings together with an EncryptJwk key.
 */
package com.briretia.payment.action_form.data

import java.io.Serializable

data class EncryptConfig(
    val alg: String,
    val enc: String,
    val jwk: EncryptJwk
):Serializable
