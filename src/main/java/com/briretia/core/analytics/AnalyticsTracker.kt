package com.briretia.core.analytics

import proto.ActionOuterClass.Action

/**
 * The calls screens use to report an action. Each one ends in EventHelper.kt's trackEvent,
 * which picks the page (the one given, else currentPage, or OutOfValidPage for push and
 * attribution actions), attaches the key frame and hands the event to EventTracker. Extra
 * values are sent as their string form; null values are dropped by the tracker.
 */
object AnalyticsTracker {

    /** [immediately] uploads at once instead of waiting for the next upload window. */
    fun track(
        action: Action,
        location: PageInfo? = null,
        statusMessage: ActionCallback? = null,
        params: Map<String, Any?>? = null,
        immediately: Boolean = false,
    ) {
        com.briretia.core.analytics.trackEvent(
            action,
            pageInfo = location,
            callback = statusMessage,
            extras = params?.asExtras(),
            isJson = immediately,
        )
    }

    /** An action on the current page. */
    fun trackAction(
        action: Action,
        status: ActionCallback? = null,
        extras: Map<String, Any?>? = null,
    ) {
        com.briretia.core.analytics.trackEvent(action, callback = status, extras = extras?.asExtras())
    }

    fun trackEvent(
        action: Action,
        page: PageInfo? = null,
        status: ActionCallback? = null,
        customPropertiesMap: Map<String, Any?>? = null,
    ) {
        com.briretia.core.analytics.trackEvent(action, pageInfo = page, callback = status, extras = customPropertiesMap?.asExtras())
    }

    /** Mostly debug records (ATOME_APP_DEBUG) and permission results, on the current page. */
    fun logAction(
        action: Action,
        status: ActionCallback? = null,
        params: Map<String, Any?>? = null,
    ) {
        com.briretia.core.analytics.trackEvent(action, callback = status, extras = params?.asExtras())
    }

    private fun Map<String, Any?>.asExtras(): Map<String, String?> =
        mapValues { (_, value) -> value?.toString() }
}
