package com.briretia.core.network.data

/**
 * The business part of a failed response: its [code], the user-facing message [msg] and the
 * [extra] object that tells the client how to go on.
 */
class ResponseMeta(
    val code: String?,
    message: String?,
    val extra: Any?
) {
    val msg: String? = message

    /** The server wants the user to pass a security challenge first; [extra] is a [SecurityVerification]. */
    fun needSecurityVerification(): Boolean = code == "NEED_SECURITY_VERIFICATION"

    /** The server sends the user to the KYC entrance before the request can go on. */
    fun needStartKYCFlow(): Boolean = code == "KYC_ENTRANCE"

    override fun toString(): String = "ResponseMeta(code=$code, msg=$msg, extra=$extra)"
}
