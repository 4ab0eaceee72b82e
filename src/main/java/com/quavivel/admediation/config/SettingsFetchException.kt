/*
 * Internal settings-fetch failure; its code string is also the message, and an HTTP status is
 * optional.
 */
package com.quavivel.admediation.config

internal class SettingsFetchException internal constructor(
    val safeCode: String,
    val httpCode: Int? = null,
) : Exception(safeCode)
