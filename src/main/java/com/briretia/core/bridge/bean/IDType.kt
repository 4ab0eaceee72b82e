package com.briretia.core.bridge.bean

import java.io.Serializable

/**
 * A kind of identity document the user may photograph (from the app config's id-type options):
 * its [type] code, the name shown, the drawable names of the front/back placeholders, the labels
 * of the front/back photos, and whether it has a back side to photograph.
 */
data class IDType(
    val type: String,
    val displayName: String,
    val placeholderDrawable: Pair<String, String?>? = null,
    val photoLabel: Pair<String, String?>? = null,
    var hasBack: Boolean = false,
) : Serializable
