package com.briretia.commonbiz.network

/**
 * The backend's security verification (IVS) for an operation: [token] is the stage token each
 * step answers with, [challenges] the steps still to pass. A verification step answers with the
 * next token; once no step is left, [token] proves the verification passed.
 */
data class ChallengeResponse(
    val token: String? = null,
    val userId: String? = null,
    val phoneNumber: String? = null,
    val encryptionMobileNumber: String? = null,
    val scenario: String? = null,
    val challenges: List<ChallengeStep>? = null
)

/**
 * One step of a verification: the node code of its page, and the step the user may take instead.
 * An OTP step also names the [channels] it may send the code by (maps keyed by channel type, true
 * for the default) and the proof-of-work level ([powLevel]) it asks of each code request.
 */
data class ChallengeStep(
    val type: String,
    val alternativeName: String? = null,
    val channels: List<Map<String, Any>>? = null,
    val powLevel: Int? = null
)
