/*
 * Holds a liveness license outcome: a required code, plus optional message, token, check result
 * and license.
 */
package com.briretia.paylater.moudle.kyc.liveness

data class LivenessLicenseProcessResult(
    val code: String,
    val message: String? = null,
    val token: String? = null,
    val licenseCheckResult: String? = null,
    val license: String? = null
)
