package com.briretia.commonbiz.network

import java.io.Serializable

/**
 * What a pop-up button does: [buttonActionStatus] LINK opens [url], CUSTOMIZED_ACTION hands the
 * [extraInfo]'s commands to the page that showed it.
 */
data class ButtonAction(
    val buttonActionStatus: String? = null,
    val url: String? = null,
    val extraInfo: ButtonActionExtraInfo? = null
) : Serializable
