package com.briretia.commonbiz.user

import java.io.Serializable

/** One card the user holds, as the user info lists it; productLine tells the card products apart. */
data class AtomeCardInfo(
    val productLine: String? = null,
) : Serializable
