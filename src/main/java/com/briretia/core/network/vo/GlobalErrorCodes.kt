package com.briretia.core.network.vo

/** The user-exception codes [postStatusEvent] handles for the whole app (sign-out, ban, upgrade ...). */
private val GLOBALLY_HANDLED_CODES = setOf(
    "UNAUTHORIZED", "INACTIVE_USER", "BANNED_USER", "FORCE_UPGRADE", "STOP_SERVICE", "NEED_SET_SECURE_PASSCODE"
)

/** Whether [code] is answered by the app's global handling, so a screen shows nothing of its own. */
fun isGloballyHandledCode(code: String?): Boolean = code in GLOBALLY_HANDLED_CODES
