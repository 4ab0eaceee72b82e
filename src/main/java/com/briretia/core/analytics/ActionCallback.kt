package com.briretia.core.analytics

import proto.EventOuterClass.StatusMessage

/**
 * The outcome of an action (a request result, a verification ...), sent as the event's
 * StatusMessage. A null message or code is sent as "".
 */
class ActionCallback(
    val status: StatusMessage.Status,
    message: String? = null,
    code: String? = null,
) {
    val errorMessage: String? = message
    val errorCode: String? = code
}

/** The names the screens use for an action's status; all are [ActionCallback]. */
typealias AnalyticsStatus = ActionCallback

typealias AnalyticsStatusEvent = ActionCallback

typealias AnalyticsStatusMessage = ActionCallback

typealias StatusEvent = ActionCallback
