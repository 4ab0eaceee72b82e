package com.briretia.core.analytics

/**
 * The last key page the user passed through (see validPageNumbers and entryActionNumbers in
 * EventHelper.kt). It is attached as JSON under "keyFrameData" to every later event.
 */
data class KeyFrame(
    val pageShowId: String,
    val pageSessionId: String,
    val pageName: Int,
)
