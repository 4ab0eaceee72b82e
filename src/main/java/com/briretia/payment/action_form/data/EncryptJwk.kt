/*
 * Serializable holder of the JWK fields kty, e, n, use and kid, all non-null strings.
 */
package com.briretia.payment.action_form.data

import java.io.Serializable

data class EncryptJwk(
    val kty:String,
    val e:String,
    val n:String,
    val use:String,
    val kid:String,
):Serializable
