/*
 * Holds one OTP channel by its type string, null by default; it is Java-serializable.
 */
package com.briretia.commonbiz.network

import java.io.Serializable

data class OTPChannel(
    val type: String? = null
) : Serializable
