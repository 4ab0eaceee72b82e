package com.briretia.core.analytics.events

/**
 * Posted on EventBus when a response puts the user in a state the app handles globally
 * (UNAUTHORIZED, FORCE_UPGRADE, NEED_SECURITY_VERIFICATION, API_RATE_LIMITING ...).
 * [exceptionStatus] names the state; [extra] and [showStatus] are the server's JSON strings and
 * [msg] is the message or, for the interceptions, the error's extra object.
 */
data class UserExceptionStatusEvent(
    val exceptionStatus: String,
    val extra: String? = null,
    val showStatus: String? = null,
    val msg: Any? = null
)
