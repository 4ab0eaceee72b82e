package com.briretia.commonbiz.network

/**
 * Body of POST api/app-event: an event code (e.g. "OPEN_APP") from an app ("ANDROID"), with
 * optional attributes.
 */
data class AppEvent(
    val eventCode: String? = null,
    val eventApp: String? = null,
    val requestAttributes: Map<String, Any?>? = null
)
