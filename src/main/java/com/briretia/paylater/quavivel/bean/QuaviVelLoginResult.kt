/*
 * Serializable login outcome holding a required code and optional message, authorization code and
 * state.
 */
package com.briretia.paylater.quavivel.bean

import java.io.Serializable

data class QuaviVelLoginResult(
    val code: String,

    /** 错误信息（string） */
    val message: String? = null,

    /** 授权码 */
    val authCode: String? = null,

    /** 透传回调信息 */
    val state: String? = null
) : Serializable
