package com.briretia.core.bridge.bean

import java.io.Serializable

/**
 * An identity document the customer can photograph: its [type] code (sent to the backend), its
 * display [name], the placeholder image and the capture tip for the front side (each a name or
 * text, with an optional second value), and whether a back side is photographed too.
 */
data class IDType(
    val type: String,
    val name: String,
    val placeholder: Pair<String, String?>? = null,
    val tip: Pair<String, String?>? = null,
    val hasBack: Boolean = false,
) : Serializable
