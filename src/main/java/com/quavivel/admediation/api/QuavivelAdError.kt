/*
 * Public error with a category and optional numeric cause; only module code constructs it.
 */
package com.quavivel.admediation.api

public class QuavivelAdError internal constructor(
    public val code: QuavivelAdErrorCode,
    message: String,
    public val causeCode: Int? = null,
) : Exception(message)
