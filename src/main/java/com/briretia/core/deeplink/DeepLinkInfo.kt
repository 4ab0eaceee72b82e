package com.briretia.core.deeplink

import java.io.Serializable

/**
 * A deep link handed to the screen it opens (extra "DEEPLINKINFO"): its type (e.g.
 * "PAY_TO_PAYMENT"), the id it names, its status, and what the opener adds.
 */
data class DeepLinkInfo(
    val type: String,
    val id: String,
    val status: String,
    val extras: Map<String, Any?> = emptyMap(),
) : Serializable
