package com.briretia.paylater.utils

import com.briretia.core.analytics.AnalyticsStatus
import com.briretia.core.analytics.AnalyticsTracker
import proto.ActionOuterClass
import proto.EventOuterClass

/** Analytics events that several screens send alike. */
object TrackingUtils {
    /** The end of a sign-in: its outcome, and for a success whether the account is new. */
    fun trackLogin(
        success: Boolean,
        message: String? = null,
        code: String? = null,
        isFirstLogin: String? = null,
        userId: String? = null,
    ) {
        AnalyticsTracker.trackEvent(
            ActionOuterClass.Action.LoginResult,
            status = if (success) {
                AnalyticsStatus(EventOuterClass.StatusMessage.Status.Success)
            } else {
                AnalyticsStatus(EventOuterClass.StatusMessage.Status.Failure, message, code)
            },
            customPropertiesMap = mapOf("isFirstLogin" to isFirstLogin, "userId" to userId),
        )
    }
}
