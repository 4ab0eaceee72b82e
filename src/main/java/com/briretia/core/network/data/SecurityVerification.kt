package com.briretia.core.network.data

/**
 * The extra of a NEED_SECURITY_VERIFICATION error and the result of the challenge that follows:
 * which [scenario] asked for it, the [challenges] offered, the [token] of the attempt and whether
 * it [passed].
 */
data class SecurityVerification(
    val scenario: String?,
    val token: String?,
    val challenges: List<Any>?,
    val passed: Boolean?
)
